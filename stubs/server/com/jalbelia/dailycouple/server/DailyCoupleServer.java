// Stand-in for the Daily Couple API server: the HTTP server, request parsing and JSON replies.
package com.jalbelia.dailycouple.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Daily Couple API server (and the Google geocoding path the app calls):
 * a small HTTP server on loopback, state in memory. Every endpoint answers JSON
 * {code, msg, ...}: code 0 = success, msg URL-encoded. Uploaded files are served back
 * under /files/ (also by their sized names name_N.ext).
 * Start: DailyCoupleServer.start(port) from code (src/test: Start, TestServer).
 */
public class DailyCoupleServer {

	/** Who may call an endpoint. */
	enum Auth { NONE, OPTIONAL, MEMBER }

	interface Handler {
		Object handle(Request r) throws Exception;
	}

	/** A reply that is sent as raw bytes instead of JSON. */
	static class Raw {
		final int status;
		final String type;
		final byte[] data;

		Raw(int status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}
	}

	/** One parsed request: form/multipart/query fields, uploaded files, the calling member. */
	static class Request {
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		final Map<String, String> fileNames = new HashMap<String, String>();
		State.Member me;

		String get(String key) {
			return params.get(key);
		}

		String get(String key, String def) {
			String v = params.get(key);
			return (v == null || v.length() == 0) ? def : v;
		}

		int getInt(String key, int def) {
			try {
				return Integer.parseInt(get(key, "").trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final String mAddress;
	final State mState;
	private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();
	private final Map<String, Auth> mAuth = new HashMap<String, Auth>();

	private DailyCoupleServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mAddress = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mState = new State(mAddress);
		AccountHandlers.register(this);
		ChatHandlers.register(this);
		MatchHandlers.register(this);
		CoinHandlers.register(this);
		GmHandlers.register(this);
		VoiceHandlers.register(this);
		PhotoHandlers.register(this);
		PickOneHandlers.register(this);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	public static DailyCoupleServer start(int port) {
		try {
			return new DailyCoupleServer(port);
		} catch (IOException e) {
			throw new RuntimeException("cannot start the server stand-in on port " + port, e);
		}
	}

	public String getAddress() {
		return mAddress;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The bodies of the e-mails the server has sent to an address, oldest first: what that member reads in their mailbox. */
	public List<String> mailsTo(String email) {
		List<String> l = new ArrayList<String>();
		synchronized (mState) {
			for (String[] m : mState.mails)
				if (m[0].equalsIgnoreCase(email))
					l.add(m[2]);
		}
		return l;
	}

	void on(String path, Auth auth, Handler handler) {
		mHandlers.put(path, handler);
		mAuth.put(path, auth);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
			Object reply;
			if (path.startsWith("files/")) {
				byte[] data;
				synchronized (mState) {
					data = mState.getFile(path.substring(6));
				}
				reply = data == null ? new Raw(404, "text/plain", "not found".getBytes()) : new Raw(200, State.mimeOf(path), data);
			} else if (!mHandlers.containsKey(path)) {
				reply = fail(404, "Unknown API: " + path);
			} else {
				Request r = parse(ex);
				synchronized (mState) {
					reply = call(path, r);
				}
			}
			send(ex, reply);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, fail(500, "Server error: " + e));
		} finally {
			ex.close();
		}
	}

	private Object call(String path, Request r) throws Exception {
		Auth auth = mAuth.get(path);
		if (auth != Auth.NONE) {
			String id = r.get("user_id", "");
			if (id.length() > 0 || auth == Auth.MEMBER) {
				r.me = mState.auth(id, r.get("access_key", ""));
				if (r.me == null)
					return fail(100, "Your login has expired. Please log in again.");
			}
		}
		return mHandlers.get(path).handle(r);
	}

	private Request parse(HttpExchange ex) throws IOException {
		Request r = new Request();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			parseForm(query, r.params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (m.find())
				parseMultipart(body, m.group(1), r);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), r.params);
		}
		return r;
	}

	private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		for (String pair : form.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String val = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
				int dataEnd = next - 2;	// CRLF before the next delimiter
				byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				String name = headerParam(head, "name");
				String fileName = headerParam(head, "filename");
				if (name != null && fileName != null) {
					r.files.put(name, data);
					r.fileNames.put(name, fileName);
				} else if (name != null) {
					Matcher cs = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(head);
					r.params.put(name, new String(data, cs.find() ? java.nio.charset.Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerParam(String head, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (data[i + j] != pat[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, Object reply) throws IOException {
		Raw raw = reply instanceof Raw ? (Raw) reply
				: new Raw(200, "application/json; charset=UTF-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.sendResponseHeaders(raw.status, raw.data.length == 0 ? -1 : raw.data.length);
		OutputStream os = ex.getResponseBody();
		os.write(raw.data);
		os.close();
	}

	// ---- reply helpers shared by the handlers ----

	/** URL-encodes text the way the app decodes it (URLDecoder, UTF-8); null stays null. */
	static String enc(String s) {
		try {
			return s == null ? null : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** An ordered JSON object from key, value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Success: {code:0, msg:"", ...payload}. */
	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = obj("code", 0, "msg", "");
		m.putAll(obj(kv));
		return m;
	}

	static Map<String, Object> fail(int code, String msg) {
		return obj("code", code, "msg", enc(msg));
	}

	static List<Object> list() {
		return new ArrayList<Object>();
	}

	/** Success with the page asked for (page, from 1) of items, size a page, each as row makes it, under key; with page and b_end. */
	static <T> Map<String, Object> page(Request r, String key, List<T> items, int size, Function<T, Object> row) {
		int page = Math.max(1, r.getInt("page", 1));
		int from = Math.min(items.size(), (page - 1) * size), to = Math.min(items.size(), page * size);
		List<Object> l = list();
		for (T item : items.subList(from, to))
			l.add(row.apply(item));
		return ok(key, l, "page", page, "b_end", to >= items.size());
	}

	@SuppressWarnings("unchecked")
	static String toJson(Object v) {
		StringBuilder sb = new StringBuilder();
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			for (Object o : (List<Object>) v) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(toJson(o));
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
		return sb.toString();
	}
}
