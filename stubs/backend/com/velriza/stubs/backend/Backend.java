/*
 * Backend replacement (stubs/, not the app's real servers, which can't be had): a small in-memory
 * HTTPS server on port 443 of this machine (127.0.0.1 unless -Dvelriza.backend.address says) that answers the calls the app makes, for every host the app names
 * (stubs/hosts sends them here). State lives in the area classes (Accounts, Prays, Chats, ...),
 * each of which registers its routes in register(). Started by BackendListener for the tests
 * and by the start command.
 */
package com.velriza.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
	public static final Gson GSON = new GsonBuilder().create();

	/** One call as the handlers see it. */
	public static class Request {
		public String method;
		public String[] path; // segments after the host, e.g. {"pray", "12", "poke"}
		public final Map<String, String> params = new HashMap<>(); // query and form fields
		public final Map<String, byte[]> files = new HashMap<>(); // multipart files by field name

		public String get(String name) {
			return params.get(name);
		}

		public long getLong(String name, long def) {
			try {
				return Long.parseLong(params.get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		public long pathId(int index) {
			return Long.parseLong(path[index]);
		}

		/** The signed-in account named by the token field, or null. */
		public Accounts.Account account() {
			return Accounts.byToken(params.get("token"));
		}
	}

	/** A reply: status and body (JSON text, or bytes such as an image or a page). */
	public static class Response {
		public final int status;
		public final String body;
		public byte[] bytes;
		public String type = "image/jpeg"; // of the bytes

		public Response(int status, String body) {
			this.status = status;
			this.body = body;
		}

		public Response(byte[] bytes) {
			this(200, null);
			this.bytes = bytes;
		}
	}

	public interface Handler {
		Response handle(Request req) throws Exception;
	}

	private static class Route {
		final String method;
		final String[] pattern;
		final Handler handler;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.pattern = pattern.split("/");
			this.handler = handler;
		}

		boolean matches(Request req) {
			if (!method.equals(req.method) || pattern.length != req.path.length)
				return false;
			for (int i = 0; i < pattern.length; i++) {
				if (pattern[i].equals("{id}")) {
					if (!req.path[i].matches("-?\\d+"))
						return false;
				} else if (!pattern[i].equals(req.path[i]) && !pattern[i].equals("*"))
					return false;
			}
			return true;
		}
	}

	private static final List<Route> routes = new ArrayList<>();
	private static HttpsServer server;

	/** Registers a handler; a "{id}" segment matches a number, "*" any one segment. */
	public static void route(String method, String pattern, Handler handler) {
		routes.add(new Route(method, pattern, handler));
	}

	/** The plain success answer. */
	public static final Response OK = new Response(200, "{\"result\":true}");

	public static Response json(Object body) {
		return new Response(200, body instanceof String ? (String) body : GSON.toJson(body));
	}

	public static Response error(int status, String message) {
		return new Response(status, "{\"error\":\"" + message + "\"}");
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		Accounts.register();
		Prays.register();
		Chats.register();
		PrayCenter.register();
		Profiles.register();
		Notifications.register();
		Payments.register();
		Comments.register();
		Seed.load();

		char[] pass = System.getProperty("velriza.backend.storepass").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("velriza.backend.keystore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(System.getProperty("velriza.backend.address", "127.0.0.1"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", Backend::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		// One call to itself sets TLS up with the JDK's own providers, before a test host
		// (Robolectric) puts its own security provider first.
		java.net.HttpURLConnection warm = (java.net.HttpURLConnection) new java.net.URL("https://api.velriza.net/").openConnection();
		warm.getResponseCode();
		warm.disconnect();
	}

	private static void serve(HttpExchange ex) {
		Response res;
		try {
			Request req = parse(ex);
			res = error(404, "not_found");
			synchronized (routes) {
				for (Route r : routes) {
					if (r.matches(req)) {
						res = r.handler.handle(req);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = error(500, "server_error");
		}
		try {
			byte[] out = res.bytes != null ? res.bytes : res.body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", res.bytes != null ? res.type : "application/json; charset=utf-8");
			// No kept-alive connections: a pooled one the server has dropped would reset the next call.
			ex.getResponseHeaders().set("Connection", "close");
			ex.sendResponseHeaders(res.status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Request parse(HttpExchange ex) throws Exception {
		Request req = new Request();
		req.method = ex.getRequestMethod();
		String p = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
		req.path = p.isEmpty() ? new String[0] : p.split("/");
		for (int i = 0; i < req.path.length; i++)
			req.path[i] = URLDecoder.decode(req.path[i], "UTF-8");
		addForm(req, ex.getRequestURI().getRawQuery());

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(body);
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			addMultipart(req, body.toByteArray(), type.substring(type.indexOf("boundary=") + 9));
		else
			addForm(req, body.toString(StandardCharsets.UTF_8));
		return req;
	}

	private static void addForm(Request req, String form) throws Exception {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			req.params.put(k, v);
		}
	}

	/** Multipart as Connection.postMultiPart writes it: parts split by the boundary, bare "\n" line ends. */
	private static void addMultipart(Request req, byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\n\n");
			if (headEnd < 0)
				continue;
			String head = part.substring(0, headEnd);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!m.find())
				continue;
			String value = part.substring(headEnd + 2, part.endsWith("\n") ? part.length() - 1 : part.length());
			if (head.contains("filename="))
				req.files.put(m.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			else
				req.params.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}
}
