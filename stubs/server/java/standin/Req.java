/*
 * Wraps an HttpExchange for the handlers: the constructor reads the method, the host without its
 * port, the path, the decoded query fields and the whole body once, and parses form fields only
 * for url-encoded bodies; the static builders turn Gson objects or text into Resp byte answers.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in server: one request as the handlers read it (method, host, decoded path, query and form
 * fields, headers, body) and the answer they give back (status, content type, bytes).
 */
final class Req {

	final String method;
	final String host;
	final String path;
	final Map<String, String> query;
	final Map<String, String> form;
	final String body;
	private final HttpExchange ex;
	private JsonObject json;

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		method = ex.getRequestMethod();
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
		path = ex.getRequestURI().getPath();
		query = fields(ex.getRequestURI().getRawQuery());
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String type = header("Content-Type");
		form = type != null && type.startsWith("application/x-www-form-urlencoded") ? fields(body) : new LinkedHashMap<>();
	}

	String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	String q(String name) {
		return query.get(name);
	}

	/** The query value as a number, or the given default when absent or not a number. */
	double qd(String name, double dflt) {
		try {
			return Double.parseDouble(query.get(name));
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** The JSON body, or an empty object when the body is empty or not a JSON object. */
	JsonObject json() {
		if (json == null) {
			try {
				JsonElement e = JsonParser.parseString(body);
				json = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
			} catch (RuntimeException e) {
				json = new JsonObject();
			}
		}
		return json;
	}

	static Map<String, String> fields(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			m.putIfAbsent(decode(k), decode(v));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---- answers

	static final class Resp {
		final int status;
		final String type;
		final byte[] bytes;

		Resp(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	static Resp json(int status, JsonElement body) {
		return new Resp(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Resp text(int status, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("text", text);
		return json(status, o);
	}

	static Resp status(int status) {
		return new Resp(status, null, new byte[0]);
	}

	static Resp page(int status, String type, String content) {
		return new Resp(status, type, content.getBytes(StandardCharsets.UTF_8));
	}

	// ---- small JSON builders

	static JsonObject obj(Object... keysAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	static void put(JsonObject o, String key, Object v) {
		if (v == null) {
			o.add(key, com.google.gson.JsonNull.INSTANCE);
		} else if (v instanceof JsonElement) {
			o.add(key, (JsonElement) v);
		} else if (v instanceof Number) {
			o.addProperty(key, (Number) v);
		} else if (v instanceof Boolean) {
			o.addProperty(key, (Boolean) v);
		} else {
			o.addProperty(key, v.toString());
		}
	}

	static String str(JsonObject o, String key, String dflt) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? dflt : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static double num(JsonObject o, String key, double dflt) {
		try {
			return Double.parseDouble(str(o, key, ""));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static boolean flag(JsonObject o, String key) {
		String v = str(o, key, "");
		return v.equals("1") || v.equalsIgnoreCase("true");
	}
}
