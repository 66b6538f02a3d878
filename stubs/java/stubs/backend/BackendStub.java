package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app maker's server and the ad server: a small HTTP server on 127.0.0.1 that serves GET
 * paths from the data files under dataDir (stubs/backend: recommended apps, flash screens, the latest
 * version, skins, an ad, the files that downloads fetch), with "{host}" in .json files replaced by its own
 * address; /track answers 200, POST /app/feedback keeps the body and answers {"result":0}.
 */
public class BackendStub {
	private static final List<String> requests = new ArrayList<String>();
	private static final List<String> feedback = new ArrayList<String>();

	/** Starts a server at a free port and returns its base URL, http://127.0.0.1:port. */
	public static String start(final File dataDir) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			final String host = "http://127.0.0.1:" + server.getAddress().getPort();
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					String path = ex.getRequestURI().getPath();
					String query = ex.getRequestURI().getRawQuery();
					synchronized (requests) {
						requests.add(path + (query == null ? "" : "?" + query));
					}
					File file = new File(dataDir, path);
					byte[] body;
					String type = "application/octet-stream";
					if ("POST".equals(ex.getRequestMethod()) && path.equals("/app/feedback")) {
						synchronized (feedback) {
							feedback.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
						}
						body = "{\"result\":0}".getBytes(StandardCharsets.UTF_8);
					} else if (path.equals("/track")) {
						body = new byte[0];
					} else if (file.isFile()) {
						body = Files.readAllBytes(file.toPath());
						if (path.endsWith(".json")) {
							body = new String(body, StandardCharsets.UTF_8).replace("{host}", host)
									.getBytes(StandardCharsets.UTF_8);
							type = "application/json; charset=utf-8";
						} else if (path.endsWith(".png")) {
							type = "image/png";
						} else if (path.endsWith(".apk")) {
							type = "application/vnd.android.package-archive";
						}
					} else {
						ex.sendResponseHeaders(404, -1);
						ex.close();
						return;
					}
					ex.getResponseHeaders().set("Content-Type", type);
					ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
					OutputStream out = ex.getResponseBody();
					out.write(body);
					out.close();
				}
			});
			server.start();
			return host;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The paths (with their queries) asked for so far, in order. */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** The feedback bodies posted so far (url-encoded forms). */
	public static List<String> feedback() {
		synchronized (feedback) {
			return new ArrayList<String>(feedback);
		}
	}
}
