// Stand-in for the news site (http://www.news.example/, not the real site): the rubriques' feeds
// (/feeds/<slug>.xml and the subscriber variant /feeds/<slug>-abonne.xml), one feed per article
// (/articles/<id>.xml, the linked-article feeds), placeholder images (/images/<name>.png) and a plain
// sign-in stand-in at /mobile_services/xmlrpc (XML-RPC mobile_user.token, mobile_user.mobile_custom_login
// with X-CSRF-Token, mobile_user.logout) checked against stubs/data/news/users.properties. Articles and
// feeds: stubs/data/news/articles.xml and feeds.properties. The subscriber feed carries the "payant"
// marker only for a request whose session cookie belongs to a logged-in subscriber.
// Records: target/standins/news.json (sessions), news.log.
package standins;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import standins.StandIns.Request;
import standins.StandIns.Response;

final class NewsSite {

	static final String COOKIE = "SESSnews";
	private static final Pattern FEED = Pattern.compile("/feeds/([\\w-]+?)(-abonne)?\\.xml"),
			ARTICLE = Pattern.compile("/articles/(\\d+)\\.xml"), IMAGE = Pattern.compile("/images/([\\w-]+\\.png)"),
			METHOD = Pattern.compile("<methodName>\\s*(.*?)\\s*</methodName>", Pattern.DOTALL),
			PARAM = Pattern.compile("<param>\\s*<value>\\s*(?:<string>(.*?)</string>|([^<]*))\\s*</value>\\s*</param>", Pattern.DOTALL);

	private static JSONObject sessions; // sessid -> {login, abonne, opened}
	private static final Set<String> tokens = new HashSet<String>();

	private NewsSite() {}

	static synchronized void reset() {
		sessions = new JSONObject();
		tokens.clear();
		save();
	}

	static synchronized Response handle(Request r) throws Exception {
		Matcher m;
		if ("/mobile_services/xmlrpc".equals(r.path) && "POST".equals(r.method)) return xmlRpc(r);
		if ((m = FEED.matcher(r.path)).matches()) {
			String ids = properties("news/feeds.properties").getProperty(m.group(1));
			if (ids == null) return Response.error(404, "no feed " + r.path);
			String marker = null;
			if (m.group(2) != null) {
				JSONObject s = session(r);
				marker = s != null && s.getBoolean("abonne") ? "payant" : "gratuit";
			}
			StandIns.log("news", "FEED", m.group(1), m.group(2) == null ? "visitor" : "subscriber feed, " + marker);
			return feed(ids.split("\\s*,\\s*"), marker);
		}
		if ((m = ARTICLE.matcher(r.path)).matches()) {
			StandIns.log("news", "ARTICLE", m.group(1));
			return article(m.group(1)) == null ? Response.error(404, "no article " + m.group(1)) : feed(new String[] { m.group(1) }, null);
		}
		if ((m = IMAGE.matcher(r.path)).matches()) {
			byte[] png = StandIns.bytes(new File(StandIns.DATA, "news/images/" + m.group(1)));
			return png == null ? Response.error(404, "no image " + m.group(1)) : new Response(200, "image/png", png);
		}
		return Response.error(404, "not found " + r.path);
	}

	private static Response feed(String[] ids, String marker) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<articles>\n");
		if (marker != null) xml.append("<version_gratuit_payant>").append(marker).append("</version_gratuit_payant>\n");
		for (String id : ids) {
			String a = article(id);
			if (a != null) xml.append(a).append('\n');
		}
		return new Response(200, "text/xml; charset=utf-8", xml.append("</articles>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String article(String id) {
		Matcher m = Pattern.compile("<article id=\"" + id + "\">.*?</article>", Pattern.DOTALL).matcher(StandIns.data("news/articles.xml"));
		return m.find() ? m.group() : null;
	}

	// ------------------------------------------------------------------ XML-RPC sign-in

	private static Response xmlRpc(Request r) throws Exception {
		String body = r.text();
		Matcher m = METHOD.matcher(body);
		String method = m.find() ? m.group(1) : "";
		List<String> params = new ArrayList<String>();
		// Only a param whose value is untyped or wrapped in <string> matches this pattern, so a
		// param of another XML-RPC type such as <int> or <boolean> is skipped and the later params
		// move up one place; an XML-RPC server that follows the specification parses every typed
		// value and keeps the positions.
		Matcher p = PARAM.matcher(body);
		while (p.find()) params.add(unescape(p.group(1) != null ? p.group(1) : p.group(2).trim()));
		if ("mobile_user.token".equals(method)) {
			String token = random();
			tokens.add(token);
			StandIns.log("news", "TOKEN");
			return xml(struct("token", token));
		}
		if ("mobile_user.mobile_custom_login".equals(method)) {
			String login = params.size() > 0 ? params.get(0) : "", password = params.size() > 1 ? params.get(1) : "";
			String user = properties("news/users.properties").getProperty(login);
			String refusal = !tokens.remove(String.valueOf(r.header("x-csrf-token"))) ? "Jeton CSRF invalide."
					: login.isEmpty() || password.isEmpty() || "null".equals(password) ? "Veuillez saisir votre identifiant et votre mot de passe."
					: user == null || !user.split(",")[0].equals(password) ? "Identifiant ou mot de passe incorrect." : null;
			StandIns.log("news", "LOGIN", login, refusal == null ? "accepted" : refusal);
			if (refusal != null) return fault(401, refusal);
			boolean abonne = "oui".equals(user.split(",")[1].trim());
			String sessid = random();
			sessions.put(sessid, new JSONObject().put("login", login).put("abonne", abonne).put("opened", StandIns.now()));
			save();
			Response resp = xml(struct("sessid", sessid) + struct("session_name", COOKIE) + struct("abonnee", abonne ? "oui" : "non"));
			resp.headers.add(new String[] { "Set-Cookie", COOKIE + "=" + sessid + "; path=/" });
			return resp;
		}
		if ("mobile_user.logout".equals(method)) {
			String sessid = params.isEmpty() ? null : params.get(0);
			JSONObject cookie = session(r);
			if (sessid == null || "null".equals(sessid)) sessid = cookie == null ? null : cookie.getString("id");
			boolean known = sessid != null && sessions.remove(sessid) != null;
			save();
			StandIns.log("news", "LOGOUT", sessid, known ? "closed" : "unknown session");
			return known ? xml("<boolean>1</boolean>") : fault(406, "Vous n'etes pas connecte.");
		}
		StandIns.log("news", "XMLRPC", method, "unknown method");
		return fault(-32601, "Methode inconnue : " + method);
	}

	/** The session named by the request's cookie (with its id), or null. */
	private static JSONObject session(Request r) throws JSONException {
		String cookies = r.header("cookie");
		if (cookies == null) return null;
		for (String c : cookies.split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.has(kv[1]))
				return new JSONObject(sessions.getJSONObject(kv[1]).toString()).put("id", kv[1]);
		}
		return null;
	}

	private static String struct(String name, String value) {
		return "<member><name>" + name + "</name><value><string>" + value + "</string></value></member>";
	}

	private static Response xml(String value) {
		String v = value.startsWith("<member>") ? "<struct>" + value + "</struct>" : value;
		return rpc("<params><param><value>" + v + "</value></param></params>");
	}

	/** A fault; the client finds its faultString with a regex, so the string stays on one line. */
	private static Response fault(int code, String message) {
		return rpc("<fault><value><struct><member><name>faultCode</name><value><int>" + code + "</int></value></member>"
				+ "<member><name>faultString</name><value><string>" + message.replace("&", "&amp;").replace("<", "&lt;")
				+ "</string></value></member></struct></value></fault>");
	}

	private static Response rpc(String inner) {
		String xml = "<?xml version=\"1.0\"?>\n<methodResponse>" + inner + "</methodResponse>\n";
		return new Response(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Only these five named entities are turned back into characters; numeric character references
	 * such as &#233; stay as written here, whereas the XML parser of a real XML-RPC server would
	 * decode them.
	 */
	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String random() {
		byte[] b = new byte[12];
		new SecureRandom().nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static void save() {
		try {
			StandIns.save("news", new JSONObject().put("sessions", sessions));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Properties properties(String path) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(StandIns.data(path)));
		return p;
	}
}
