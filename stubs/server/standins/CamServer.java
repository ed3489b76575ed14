// Stand-in for the Cam server (http://cam-api.example/api.ashx, not the real service), as redshift.tools.Cam
// talks to it: a form (or postSocket's multipart) with id, mid, iv, data[, zip=1]; data is the request XML,
// DES/CBC/PKCS5 with the 8-character key of app id (stubs/data/cam/apps.properties) and the iv, Base64
// without "=" and with "_" for "+". The reply is encrypted the same way (gzipped when zip=1). It opens and
// closes sessions, sends the configuration (stubs/data/cam/config.xml) to clients with an older one and the
// queued notifications, stores mailing subscriptions and push tokens, records events, exceptions,
// navigation, push opens and mails, and runs web requests (stubs/data/cam/webrequests.properties).
// Records: target/standins/cam.json (state), cam.log, cam-mails/<n>/<file>, cam-notifications.xml (queue).
package standins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standins.StandIns.Request;
import standins.StandIns.Response;

public final class CamServer {

	private static final int S = Pattern.DOTALL;
	private static final Pattern ACTION = Pattern.compile("<action\\b([^>]*?)(?:/>|>(.*?)</action>)", S),
			EVENT = Pattern.compile("<event\\b([^>]*?)(?:/>|>(.*?)</event>)", S),
			EXCEPTION = Pattern.compile("<exception\\b([^>]*?)(?:/>|>(.*?)</exception>)", S),
			NAV = Pattern.compile("<nav\\b([^>]*?)(?:/>|>(.*?)</nav>)", S),
			PAGE = Pattern.compile("<page\\b([^>]*?)/>", S),
			PARAM = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s*(?:/>|>(.*?)</param>)", S),
			BOUNDARY = Pattern.compile("<boundary\\b([^>]*)>(.*?)</boundary>", S),
			NOTIFICATION = Pattern.compile("<notification\\b([^>]*)>(.*?)</notification>", S),
			CHILD = Pattern.compile("<(title|message|button|command|parameter)\\b([^>]*)>(.*?)</\\1>", S),
			ATTRIBUTE = Pattern.compile("([\\w:-]+)=\"([^\"]*)\"");

	private static JSONObject state;

	private CamServer() {}

	static synchronized void reset() {
		try {
			state = new JSONObject().put("sessions", new JSONObject()).put("mailings", new JSONObject())
					.put("tokens", new JSONObject()).put("events", new JSONArray()).put("exceptions", new JSONArray())
					.put("navigation", new JSONArray()).put("push_opens", new JSONArray()).put("mails", new JSONArray())
					.put("webrequests", new JSONObject()).put("notified", new JSONObject());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		StandIns.write(queue(), StandIns.data("cam/notifications.xml").getBytes(StandardCharsets.UTF_8));
		StandIns.save("cam", state);
	}

	// ------------------------------------------------------------------ read-back for tests

	/** The keys the phone is subscribed to, over every mailing ("" for a mailing without key). */
	public static List<String> mailingKeys(String phoneId) {
		List<String> keys = new ArrayList<String>();
		JSONObject mailings = StandIns.state("cam").optJSONObject("mailings");
		JSONObject phone = mailings == null ? null : mailings.optJSONObject(phoneId);
		if (phone == null) return keys;
		for (Iterator<String> it = phone.keys(); it.hasNext();) {
			JSONArray list = phone.optJSONArray(it.next());
			for (int i = 0; i < list.length(); i++) keys.add(list.optString(i));
		}
		return keys;
	}

	/** The push token registered for the phone, or null. */
	public static String pushToken(String phoneId) {
		JSONObject tokens = StandIns.state("cam").optJSONObject("tokens");
		return tokens == null || !tokens.has(phoneId) ? null : tokens.optString(phoneId);
	}

	/** Queues a notification (popup or command, plain texts) for the next OPEN of each phone. */
	public static synchronized void queueNotification(String notificationXml) {
		String q = new String(StandIns.bytes(queue()), StandardCharsets.UTF_8);
		StandIns.write(queue(), q.replace("</notifications>", notificationXml + "\n</notifications>").getBytes(StandardCharsets.UTF_8));
	}

	private static File queue() {
		return new File(StandIns.OUT, "cam-notifications.xml");
	}

	// ------------------------------------------------------------------ protocol

	static synchronized Response handle(Request r) throws Exception {
		if (!"/api.ashx".equalsIgnoreCase(r.path) || !"POST".equals(r.method)) return Response.error(404, "not found " + r.path);
		String type = r.header("content-type");
		Map<String, String> f = type != null && type.startsWith("multipart/form-data") ? multipart(r, type) : StandIns.form(r.text());
		Properties apps = properties("cam/apps.properties");
		String key = apps.getProperty(String.valueOf(f.get("id"))), iv = f.get("iv");
		if (key == null) return Response.error(403, "unknown application " + f.get("id"));
		if (iv == null || iv.length() != 8 || f.get("data") == null) return Response.error(400, "iv (8 characters) and data are required");
		String xml;
		try {
			xml = crypt(Cipher.DECRYPT_MODE, f.get("data"), key, iv);
		} catch (Exception e) {
			StandIns.log("cam", "UNREADABLE", "app=" + f.get("id"), e);
			return Response.error(400, "cannot decrypt data: " + e);
		}
		String reply = reply(xml, r.remote, f.get("id"), f.get("mid"));
		StandIns.save("cam", state);
		byte[] body = crypt(Cipher.ENCRYPT_MODE, reply, key, iv).getBytes(StandardCharsets.US_ASCII);
		if ("1".equals(f.get("zip"))) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(zipped);
			gz.write(body);
			gz.close();
			body = zipped.toByteArray();
		}
		return new Response(200, "text/plain", body);
	}

	private static String reply(String xml, String ip, String app, String mid) throws Exception {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><CrossApplicationManager v=\"2.0\">");
		Map<String, String> id = attributes(first(xml, "id"));
		String session = id.get("session");
		Matcher a = ACTION.matcher(xml);
		while (a.find()) {
			Map<String, String> at = attributes(a.group(1));
			String name = at.get("name"), body = a.group(2) == null ? "" : a.group(2);
			Map<String, String> params = params(body);
			if ("OPEN".equals(name)) session = open(out, id.get("phone"), attributes(first(xml, "application")), ip, app, mid);
			else if ("CLOSE".equals(name)) close(out, at, session);
			else if ("MAILING".equals(name)) mailing(out, at, params);
			else if ("PUSHNOTIFICATIONREGISTER".equals(name)) pushRegister(out, params);
			else if ("PUSHNOTIFICATIONOPEN".equals(name)) {
				state.getJSONArray("push_opens").put(new JSONObject().put("push", params.get("push")).put("session", session)
						.put("time", StandIns.now()));
				out.append("<action name=\"PUSHNOTIFICATIONOPEN\" status=\"success\"/>");
				StandIns.log("cam", "PUSHNOTIFICATIONOPEN", "push=" + params.get("push"), "session=" + session);
			} else if ("WEBREQUEST".equals(name)) webRequest(out, at, params);
			else if ("MAIL".equals(name)) mail(out, at, params, body, session);
			else {
				out.append("<action name=\"").append(esc(name)).append("\" status=\"error\"/>");
				StandIns.log("cam", "UNKNOWN", "action=" + name);
			}
		}
		Matcher e = EVENT.matcher(xml);
		while (e.find()) {
			Map<String, String> at = attributes(e.group(1));
			String cle = cdata(between(e.group(2) == null ? "" : e.group(2), "cle"));
			state.getJSONArray("events").put(new JSONObject(at).put("cle", cle).put("session", session).put("received", StandIns.now()));
			out.append("<event id=\"").append(esc(at.get("id"))).append("\" status=\"success\"/>");
			StandIns.log("cam", "EVENT", "id=" + at.get("id"), "hit=" + at.get("hit"), "session=" + session);
		}
		Matcher x = EXCEPTION.matcher(xml);
		while (x.find()) {
			Map<String, String> at = attributes(x.group(1));
			String inner = x.group(2) == null ? "" : x.group(2);
			state.getJSONArray("exceptions").put(new JSONObject(at).put("message", cdata(between(inner, "message")))
					.put("stacktrace", cdata(between(inner, "stacktrace"))).put("received", StandIns.now()));
			out.append("<exception id=\"").append(esc(at.get("id"))).append("\" status=\"success\"/>");
			StandIns.log("cam", "EXCEPTION", "id=" + at.get("id"), "session=" + at.get("idsession"));
		}
		Matcher n = NAV.matcher(xml);
		while (n.find()) {
			JSONObject nav = new JSONObject(attributes(n.group(1)));
			JSONArray pages = new JSONArray();
			Matcher p = PAGE.matcher(n.group(2) == null ? "" : n.group(2));
			while (p.find()) pages.put(new JSONObject(attributes(p.group(1))));
			state.getJSONArray("navigation").put(nav.put("pages", pages).put("session", nav.optString("id_session", session)));
			out.append("<nav status=\"success\"/>");
			StandIns.log("cam", "NAV", "session=" + nav.optString("session"), "pages=" + pages.length());
		}
		return out.append("</CrossApplicationManager>").toString();
	}

	/** A new session; the configuration when the client's is older; the notifications queued for the phone. */
	private static String open(StringBuilder out, String phone, Map<String, String> application, String ip, String app, String mid)
			throws Exception {
		String session = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
		state.getJSONObject("sessions").put(session, new JSONObject().put("phone", phone).put("app", app).put("mid", mid)
				.put("version", application.get("version")).put("opened", StandIns.now()).put("ip", ip));
		StandIns.log("cam", "OPEN", "session=" + session, "phone=" + phone, "last_config=" + application.get("last_config"));
		out.append("<sessionID>").append(session).append("</sessionID><clientIP>").append(ip).append("</clientIP>");
		String config = StandIns.data("cam/config.xml");
		config = config.substring(config.indexOf("<config "), config.indexOf("</config>") + 9);
		String date = attributes(config.substring(0, config.indexOf('>'))).get("date"), last = application.get("last_config");
		if (last == null || last.compareTo(date) < 0) {
			out.append(config);
			StandIns.log("cam", "CONFIG", "session=" + session, "date=" + date);
		}
		notifications(out, phone, session);
		return session;
	}

	/** Closes the request's session, or an earlier one named by sessionid (those are accepted as they come). */
	private static void close(StringBuilder out, Map<String, String> at, String session) throws JSONException {
		JSONObject sessions = state.getJSONObject("sessions");
		String closing = at.containsKey("sessionid") ? at.get("sessionid") : session;
		JSONObject s = closing == null ? null : sessions.optJSONObject(closing);
		if (s == null && at.containsKey("sessionid")) sessions.put(closing, s = new JSONObject());
		if (s == null) {
			out.append("<action name=\"CLOSE\" status=\"error\"/>");
		} else {
			s.put("closed", StandIns.now());
			out.append("<action name=\"CLOSE\" sessionid=\"").append(esc(closing)).append("\" status=\"success\"/>");
		}
		StandIns.log("cam", "CLOSE", "session=" + closing, s == null ? "unknown" : "closed");
	}

	/** Subscribes the phone to the key (or the whole mailing), or unsubscribes it; the mailing must be in the configuration. */
	private static void mailing(StringBuilder out, Map<String, String> at, Map<String, String> params) throws JSONException {
		String mailing = at.get("id"), phone = at.get("phoneid"), key = params.containsKey("key") ? params.get("key") : "";
		boolean unsubscribe = params.containsKey("unsubscribe"), all = unsubscribe && !params.containsKey("key");
		boolean known = mailingIds().contains(mailing) && phone != null && !phone.isEmpty();
		if (known) {
			JSONObject mailings = state.getJSONObject("mailings");
			if (!mailings.has(phone)) mailings.put(phone, new JSONObject());
			JSONArray keys = mailings.getJSONObject(phone).optJSONArray(mailing), kept = new JSONArray();
			for (int i = 0; keys != null && i < keys.length(); i++)
				if (!all && !keys.getString(i).equals(key)) kept.put(keys.getString(i));
			if (!unsubscribe) kept.put(key);
			mailings.getJSONObject(phone).put(mailing, kept);
		}
		out.append("<action name=\"MAILING\" id=\"").append(esc(mailing)).append("\" status=\"").append(known ? "success" : "error")
				.append("\"/>");
		StandIns.log("cam", "MAILING", "phone=" + phone, "mailing=" + mailing, "key=" + key, unsubscribe ? "unsubscribe" : "subscribe",
				known ? "success" : "error");
	}

	/** Stores the phone's push token; an empty token removes it. */
	private static void pushRegister(StringBuilder out, Map<String, String> params) throws JSONException {
		String phone = params.get("phone"), token = params.get("token");
		boolean ok = phone != null && !phone.isEmpty() && token != null;
		if (ok && token.isEmpty()) state.getJSONObject("tokens").remove(phone);
		else if (ok) state.getJSONObject("tokens").put(phone, token);
		out.append("<action name=\"PUSHNOTIFICATIONREGISTER\" status=\"").append(ok ? "success" : "error").append("\"/>");
		StandIns.log("cam", "PUSHNOTIFICATIONREGISTER", "phone=" + phone, "token=" + token, "provider=" + params.get("provider"));
	}

	private static void notifications(StringBuilder out, String phone, String session) throws JSONException, IOException {
		String queue = new String(StandIns.bytes(queue()), StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->", "");
		JSONObject notified = state.getJSONObject("notified");
		JSONArray done = notified.optJSONArray(String.valueOf(phone));
		if (done == null) notified.put(String.valueOf(phone), done = new JSONArray());
		Matcher m = NOTIFICATION.matcher(queue);
		for (int i = 0; m.find(); i++) {
			if (("," + done.join(",") + ",").contains("," + i + ",")) continue; // delivered once per phone
			out.append("<notification").append(m.group(1)).append('>');
			Matcher c = CHILD.matcher(m.group(2));
			while (c.find()) out.append('<').append(c.group(1)).append(c.group(2)).append('>').append(url(cdata(c.group(3)).trim()))
					.append("</").append(c.group(1)).append('>');
			out.append("</notification>");
			done.put(i);
			StandIns.log("cam", "NOTIFICATION", "phone=" + phone, "session=" + session, "index=" + i);
		}
	}

	private static void webRequest(StringBuilder out, Map<String, String> at, Map<String, String> params) throws Exception {
		String id = at.get("id"), userstate = at.get("userstate"), delimiter = at.get("delimiter"), last = at.get("last");
		String url = properties("cam/webrequests.properties").getProperty(String.valueOf(id));
		out.append("<action name=\"WEBREQUEST\" id=\"").append(esc(id)).append("\" userstate=\"").append(esc(userstate)).append('"');
		String content = null, query = "";
		for (Map.Entry<String, String> p : new TreeMap<String, String>(params).entrySet())
			query += (query.isEmpty() ? "" : "&") + URLEncoder.encode(p.getKey(), "UTF-8") + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
		if (url != null) content = fetch(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
		if (content == null || delimiter == null) {
			out.append(" status=\"error\"/>");
			StandIns.log("cam", "WEBREQUEST", "id=" + id, url == null ? "unknown id" : "fetch failed " + url);
			return;
		}
		String hash = hex(MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_8)));
		JSONObject seen = state.getJSONObject("webrequests").optJSONObject(id + "?" + query);
		if (seen == null || !seen.getString("hash").equals(hash))
			state.getJSONObject("webrequests").put(id + "?" + query, seen = new JSONObject().put("hash", hash).put("since", StandIns.now()));
		String since = seen.getString("since");
		String status = last == null ? "success" : last.compareTo(since) >= 0 ? "no-change" : "change";
		out.append(" status=\"").append(status).append("\" date=\"").append(since).append("\">");
		if (!status.equals("no-change") && !"1".equals(at.get("checkupdate")))
			out.append("<![CDATA[").append(delimiter).append(content.replace("<![CDATA[", "##open#CDATA##").replace("]]>", "##close#CDATA##"))
					.append(delimiter).append("]]>");
		out.append("</action>");
		StandIns.log("cam", "WEBREQUEST", "id=" + id, "url=" + url, "params=" + query, "last=" + last, status);
	}

	private static void mail(StringBuilder out, Map<String, String> at, Map<String, String> params, String body, String session)
			throws JSONException {
		JSONArray mails = state.getJSONArray("mails"), files = new JSONArray();
		int number = mails.length() + 1;
		Matcher b = BOUNDARY.matcher(body);
		while (b.find()) {
			Map<String, String> bt = attributes(b.group(1));
			byte[] data = Base64.getMimeDecoder().decode(cdata(b.group(2)).trim());
			String file = "cam-mails/" + number + "/" + String.valueOf(bt.get("filename")).replaceAll("[^\\w.-]", "_");
			StandIns.write(new File(StandIns.OUT, file), data);
			files.put(new JSONObject().put("filename", bt.get("filename")).put("contenttype", bt.get("contenttype"))
					.put("size", data.length).put("file", file));
		}
		mails.put(new JSONObject().put("id", at.get("id")).put("session", session).put("params", new JSONObject(params))
				.put("attachments", files).put("received", StandIns.now()));
		out.append("<action name=\"MAIL\" id=\"").append(esc(at.get("id"))).append("\" status=\"success\"/>");
		StandIns.log("cam", "MAIL", "id=" + at.get("id"), "params=" + new JSONObject(params), "attachments=" + files.length());
	}

	// ------------------------------------------------------------------ helpers

	/** DES/CBC/PKCS5Padding with the ASCII key and iv; Base64 without "=", "_" for "+". */
	static String crypt(int mode, String text, String key, String iv) throws Exception {
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "DES"),
				new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
		if (mode == Cipher.ENCRYPT_MODE) {
			String b64 = Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			return b64.replaceAll("=+$", "").replace('+', '_');
		}
		String b64 = text.trim().replace('_', '+').replace(' ', '+');
		while (b64.length() % 4 != 0) b64 += "=";
		return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
	}

	/** The web request's content, through the stand-ins for their own hosts; null when it fails. */
	private static String fetch(String url) {
		try {
			URL u = new URL(url);
			boolean ours = u.getHost().endsWith(".example");
			HttpURLConnection c = (HttpURLConnection) u.openConnection(ours
					? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", StandIns.PROXY_PORT)) : Proxy.NO_PROXY);
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() >= 400) return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
			in.close();
			return new String(b.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** postSocket's multipart/form-data body; the values are sent raw. As a standard parser, no closing boundary, no form. */
	private static Map<String, String> multipart(Request r, String type) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim(), text = r.text();
		for (String part : text.substring(0, Math.max(text.indexOf(boundary + "--"), 0)).split(Pattern.quote(boundary))) {
			Matcher m = Pattern.compile("(?s)name=\"([^\"]*)\"[^\\n]*\\r?\\n\\r?\\n(.*?)\\r?\\n(?:\\r?\\n)*$").matcher(part);
			if (m.find()) out.put(m.group(1), m.group(2));
		}
		return out;
	}

	private static List<String> mailingIds() throws JSONException {
		List<String> ids = new ArrayList<String>();
		Matcher m = Pattern.compile("<var name=\"id_mailing_[^\"]*\">\\s*([^<]*?)\\s*</var>").matcher(StandIns.data("cam/config.xml"));
		while (m.find()) ids.add(m.group(1));
		return ids;
	}

	private static Map<String, String> params(String body) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		Matcher m = PARAM.matcher(body);
		while (m.find()) out.put(m.group(1), m.group(2) == null ? "" : cdata(m.group(2)));
		return out;
	}

	private static String first(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "\\b([^>]*)>").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static Map<String, String> attributes(String s) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(s);
		while (m.find()) out.put(m.group(1), unescape(m.group(2)));
		return out;
	}

	private static String between(String s, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", S).matcher(s);
		return m.find() ? m.group(1) : "";
	}

	/** The text of a CDATA section, or the unescaped text. */
	private static String cdata(String s) {
		String t = s.trim();
		return t.startsWith("<![CDATA[") && t.endsWith("]]>") ? t.substring(9, t.length() - 3) : unescape(s);
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String url(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static Properties properties(String path) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(StandIns.data(path)));
		return p;
	}
}
