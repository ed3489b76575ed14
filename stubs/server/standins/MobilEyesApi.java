// Stand-in for the MobilEyes content API (http://api-host.example/Api.ashx, not the real service), as
// com.zenrevan.mobileyes calls it: list, detail, sync, insert, update and upload over a JSON store per
// content definition (idcd), seeded from stubs/data/mobileyes/<idcd>.json (a definition without a seed
// starts empty). Dates are yyyy-MM-dd HH:mm:ss UTC. Errors answer HTTP 4xx, which the client turns into
// an "Exception..." string. Records: target/standins/mobileyes.json (the stores), mobileyes.log,
// uploads/<idcd>_<idct>_<prop>_<fname>.
package standins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standins.StandIns.Request;
import standins.StandIns.Response;

final class MobilEyesApi {

	private static final String UNCHANGED = "ok", CHANGED = "toupdate", EPOCH = "1970-01-01 00:00:00";
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
	private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*(<=|>=|<>|!=|=|<|>|(?i:like))\\s*(.+?)\\s*");
	// keys the server manages; the client's Serializer never sends them
	private static final String[] MANAGED = { "id", "date_create", "date_update", "idx" };

	private static JSONObject stores; // idcd -> {idcl, colors, next, items, deleted, uploads}
	private static final Map<String, JSONObject> pending = new HashMap<String, JSONObject>();
	private static final Map<String, byte[][]> chunks = new HashMap<String, byte[][]>();

	private MobilEyesApi() {}

	static synchronized void reset() {
		stores = new JSONObject();
		pending.clear();
		chunks.clear();
		try {
			for (File f : new File(StandIns.DATA, "mobileyes").listFiles()) {
				String idcd = f.getName().replace(".json", "");
				JSONObject seed = new JSONObject(StandIns.data("mobileyes/" + f.getName()));
				if (!seed.has("deleted")) seed.put("deleted", new JSONArray());
				long next = 1; // ids are never reused, deleted ones included
				for (String list : new String[] { "items", "deleted" })
					for (int i = 0; i < seed.getJSONArray(list).length(); i++)
						next = Math.max(next, seed.getJSONArray(list).getJSONObject(i).getLong("id") + 1);
				seed.put("next", next).put("uploads", new JSONArray());
				stores.put(idcd, seed);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		StandIns.save("mobileyes", stores);
	}

	static synchronized Response handle(Request r) throws JSONException {
		if (!"/api.ashx".equalsIgnoreCase(r.path)) return Response.error(404, "not found " + r.path);
		String cmd = r.param("cmd");
		if ("upload".equals(cmd) && r.param("key") != null) return chunk(r);
		String idcd = r.param("idcd"), idcl = r.param("idcl");
		if (cmd == null || !"1.1".equals(r.param("v")) || !number(idcd) || !number(idcl))
			return Response.error(400, "v=1.1, cmd, idcl and idcd are required");
		if (!stores.has(idcd)) stores.put(idcd, new JSONObject().put("idcl", Long.parseLong(idcl)).put("next", 1)
				.put("items", new JSONArray()).put("deleted", new JSONArray()).put("uploads", new JSONArray()));
		JSONObject store = stores.getJSONObject(idcd);
		if (store.getLong("idcl") != Long.parseLong(idcl))
			return Response.error(403, "content definition " + idcd + " does not belong to client app " + idcl);
		try {
			Response resp;
			if ("list".equals(cmd)) resp = list(r, store);
			else if ("detail".equals(cmd)) resp = detail(r, store);
			else if ("sync".equals(cmd)) resp = sync(r, store);
			else if ("insert".equals(cmd) || "update".equals(cmd)) {
				if (!"POST".equals(r.method)) return Response.error(405, cmd + " needs a POST");
				resp = "insert".equals(cmd) ? insert(r, store) : update(r, store);
			} else if ("upload".equals(cmd)) resp = uploadKey(r, store, idcd);
			else return Response.error(400, "unknown cmd " + cmd);
			StandIns.log("mobileyes", cmd, "idcd=" + idcd, r.query, resp.status);
			return resp;
		} catch (IllegalArgumentException e) {
			StandIns.log("mobileyes", cmd, "idcd=" + idcd, r.query, e.getMessage());
			return Response.error(400, e.getMessage());
		} catch (JSONException e) {
			return Response.error(400, "bad JSON: " + e.getMessage());
		} finally {
			StandIns.save("mobileyes", stores);
		}
	}

	// ------------------------------------------------------------------ commands

	private static Response list(Request r, JSONObject store) throws JSONException {
		List<JSONObject> items = select(store, r.param("filter"), r.param("order"));
		String since = date(r.param("date"));
		String last = lastChange(store, items);
		boolean unchanged = since != null && last.compareTo(since) <= 0;
		JSONArray list = new JSONArray();
		if (!unchanged) {
			int perPage = integer(r.param("cppage"), 0), page = Math.max(1, integer(r.param("page"), 1));
			int from = perPage > 0 ? (page - 1) * perPage : 0, to = perPage > 0 ? from + perPage : items.size();
			for (int i = from; i < Math.min(to, items.size()); i++) list.put(attributes(items.get(i), r.param("att")));
		}
		return Response.json(new JSONObject().put("status", unchanged ? UNCHANGED : CHANGED)
				.put("date", max(last, since)).put("list", list));
	}

	private static Response detail(Request r, JSONObject store) throws JSONException {
		JSONObject item = find(store, r.param("idct"));
		if (item == null) return Response.error(404, "no item " + r.param("idct"));
		String since = date(r.param("date")), updated = item.getString("date_update");
		return Response.json(attributes(item, r.param("att"))
				.put("status", since != null && updated.compareTo(since) <= 0 ? UNCHANGED : CHANGED).put("date", updated));
	}

	private static Response sync(Request r, JSONObject store) throws JSONException {
		String since = date(r.param("date"));
		if (since == null) throw new IllegalArgumentException("sync needs a date");
		List<JSONObject> items = select(store, r.param("filter"), r.param("order"));
		JSONArray inserted = new JSONArray(), updated = new JSONArray(), deleted = new JSONArray();
		for (JSONObject o : items) {
			if (o.getString("date_create").compareTo(since) > 0) inserted.put(o);
			else if (o.getString("date_update").compareTo(since) > 0) updated.put(o);
		}
		JSONArray gone = store.getJSONArray("deleted");
		for (int i = 0; i < gone.length(); i++)
			if (gone.getJSONObject(i).getString("date").compareTo(since) > 0) deleted.put(gone.getJSONObject(i).getLong("id"));
		boolean unchanged = inserted.length() + updated.length() + deleted.length() == 0;
		return Response.json(new JSONObject().put("insert", inserted).put("update", updated).put("delete", deleted)
				.put("date", max(lastChange(store, items), since)).put("status", unchanged ? UNCHANGED : CHANGED));
	}

	private static Response insert(Request r, JSONObject store) throws JSONException {
		JSONObject item = fields(new JSONObject(r.text().trim()), store);
		long id = store.getLong("next");
		store.put("next", id + 1);
		String now = StandIns.now();
		item.put("id", id).put("date_create", now).put("date_update", now);
		JSONArray items = store.getJSONArray("items");
		int idx = -1;
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).has("idx")) idx = Math.max(idx, items.getJSONObject(i).getInt("idx"));
		if (idx >= 0) item.put("idx", idx + 1);
		long idpd = Long.parseLong(r.param("idpd") == null ? "0" : r.param("idpd"));
		if (idpd != 0) item.put("idpd", idpd).put("idpt", Long.parseLong(r.param("idpt")));
		items.put(item);
		return Response.json(new JSONObject().put("id", id));
	}

	private static Response update(Request r, JSONObject store) throws JSONException {
		JSONObject item = find(store, r.param("idct"));
		if (item == null) return Response.error(404, "no item " + r.param("idct"));
		JSONObject in = fields(new JSONObject(r.text().trim()), store);
		for (String k : keys(in)) item.put(k, in.get(k));
		item.put("date_update", StandIns.now());
		return Response.text(200, ""); // an empty body is the client's success
	}

	private static Response uploadKey(Request r, JSONObject store, String idcd) throws JSONException {
		if (find(store, r.param("idct")) == null) return Response.error(404, "no item " + r.param("idct"));
		if (r.param("fname") == null || r.param("prop") == null) throw new IllegalArgumentException("fname and prop are required");
		byte[] random = new byte[8];
		new SecureRandom().nextBytes(random);
		StringBuilder key = new StringBuilder();
		for (byte b : random) key.append(String.format("%02x", b));
		pending.put(key.toString(), new JSONObject().put("idcd", idcd).put("idct", r.param("idct"))
				.put("fname", r.param("fname")).put("prop", r.param("prop")));
		return Response.text(200, key.toString());
	}

	private static Response chunk(Request r) throws JSONException {
		String key = r.param("key");
		JSONObject upload = pending.get(key);
		int i = integer(r.param("idchk"), 0), n = integer(r.param("totchk"), 0);
		if (upload == null) return Response.error(404, "unknown upload key " + key);
		if (n < 1 || i < 1 || i > n) return Response.error(400, "bad chunk " + i + "/" + n);
		if (!chunks.containsKey(key)) chunks.put(key, new byte[n][]);
		byte[][] parts = chunks.get(key);
		if (parts.length != n) return Response.error(400, "totchk changed");
		parts[i - 1] = Base64.getMimeDecoder().decode(r.text().trim());
		StandIns.log("mobileyes", "upload-chunk", "key=" + key, i + "/" + n, parts[i - 1].length + " bytes");
		for (byte[] p : parts) if (p == null) return Response.text(200, "ok");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (byte[] p : parts) file.write(p, 0, p.length);
		String name = upload.getString("idcd") + "_" + upload.getString("idct") + "_" + upload.getString("prop") + "_"
				+ upload.getString("fname").replaceAll("[^\\w.-]", "_");
		StandIns.write(new File(StandIns.OUT, "uploads/" + name), file.toByteArray());
		stores.getJSONObject(upload.getString("idcd")).getJSONArray("uploads")
				.put(new JSONObject(upload.toString()).put("file", "uploads/" + name).put("size", file.size()));
		pending.remove(key);
		chunks.remove(key);
		StandIns.save("mobileyes", stores);
		StandIns.log("mobileyes", "upload-done", "key=" + key, "uploads/" + name, file.size() + " bytes");
		return Response.text(200, "ok");
	}

	// ------------------------------------------------------------------ helpers

	/** The items that pass the filter (clauses field op value joined by AND), in the order asked. */
	private static List<JSONObject> select(JSONObject store, String filter, String order) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray items = store.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			if (matches(items.getJSONObject(i), filter)) out.add(items.getJSONObject(i));
		if (order != null && !order.trim().isEmpty()) {
			Comparator<JSONObject> c = null;
			for (String part : order.trim().split("\\s*,\\s*")) {
				final String[] w = part.split("\\s+");
				final int sign = w.length > 1 && w[1].equalsIgnoreCase("desc") ? -1 : 1;
				if (w.length > 2 || !w[0].matches("\\w+")) throw new IllegalArgumentException("bad order " + order);
				Comparator<JSONObject> next = new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return sign * compareValues(a.opt(w[0]), b.opt(w[0]));
					}
				};
				c = c == null ? next : c.thenComparing(next);
			}
			Collections.sort(out, c);
		}
		return out;
	}

	private static boolean matches(JSONObject item, String filter) {
		if (filter == null || filter.trim().isEmpty()) return true;
		for (String clause : filter.trim().split("(?i)\\s+and\\s+")) {
			Matcher m = CLAUSE.matcher(clause);
			if (!m.matches()) throw new IllegalArgumentException("bad filter " + filter);
			Object value = item.opt(m.group(1));
			String op = m.group(2).toLowerCase(Locale.ROOT), literal = m.group(3);
			Object wanted = literal.startsWith("'") && literal.endsWith("'") && literal.length() > 1
					? literal.substring(1, literal.length() - 1).replace("''", "'") : literal;
			if (op.equals("like")) {
				String regex = Pattern.quote(String.valueOf(wanted)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				if (value == null || !Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(String.valueOf(value)).matches())
					return false;
				continue;
			}
			int c = compareValues(value, wanted);
			boolean ok = op.equals("=") ? c == 0 : op.equals("<>") || op.equals("!=") ? c != 0
					: op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
			if (!ok) return false;
		}
		return true;
	}

	/** Numbers by value (booleans as 1/0, as SQLite stores them), the rest as text; absent first. */
	private static int compareValues(Object a, Object b) {
		if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL ? 0 : -1;
		if (b == null || b == JSONObject.NULL) return 1;
		Double x = asNumber(a), y = asNumber(b);
		if (x != null && y != null) return Double.compare(x, y);
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Double asNumber(Object o) {
		if (o instanceof Boolean || "true".equals(o) || "false".equals(o)) return Boolean.valueOf(String.valueOf(o)) ? 1.0 : 0.0;
		try {
			return Double.valueOf(String.valueOf(o));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A copy of the sent object without the keys the server manages; colours sent as ints become #RRGGBB. */
	private static JSONObject fields(JSONObject in, JSONObject store) throws JSONException {
		JSONObject out = new JSONObject(in.toString());
		for (String k : MANAGED) out.remove(k);
		JSONArray colors = store.optJSONArray("colors");
		for (int i = 0; colors != null && i < colors.length(); i++) {
			Object v = out.opt(colors.getString(i));
			if (v instanceof Number) out.put(colors.getString(i), String.format("#%06X", ((Number) v).intValue() & 0xFFFFFF));
		}
		return out;
	}

	private static JSONObject attributes(JSONObject item, String att) throws JSONException {
		JSONObject out = new JSONObject(item.toString());
		if (att == null || att.trim().isEmpty()) return out;
		List<String> wanted = Arrays.asList(("id," + att).split("\\s*,\\s*"));
		for (String k : keys(item)) if (!wanted.contains(k)) out.remove(k);
		return out;
	}

	private static JSONObject find(JSONObject store, String idct) throws JSONException {
		JSONArray items = store.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			if (String.valueOf(items.getJSONObject(i).getLong("id")).equals(idct)) return items.getJSONObject(i);
		return null;
	}

	private static String lastChange(JSONObject store, List<JSONObject> items) throws JSONException {
		String last = EPOCH;
		for (JSONObject o : items) last = max(last, o.getString("date_update"));
		JSONArray gone = store.getJSONArray("deleted");
		for (int i = 0; i < gone.length(); i++) last = max(last, gone.getJSONObject(i).getString("date"));
		return last;
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = o.keys(); it.hasNext();) keys.add(it.next());
		return keys;
	}

	private static String date(String d) {
		if (d != null && !DATE.matcher(d).matches()) throw new IllegalArgumentException("bad date " + d);
		return d;
	}

	private static String max(String a, String b) {
		return b == null || a.compareTo(b) >= 0 ? a : b;
	}

	private static boolean number(String s) {
		return s != null && s.matches("\\d+");
	}

	private static int integer(String s, int fallback) {
		return s != null && s.matches("\\d+") ? Integer.parseInt(s) : fallback;
	}
}
