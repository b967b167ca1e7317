/*
 * Stand-in for the app's server, run on this machine by the start (AppLauncher) and the tests.
 * It serves the node JSON that NODE_PATH addresses ask for ("node?...&node=NAME" answers
 * nodes/NAME.json of its folder) and plain files from the same folder: pages, the version
 * record, the apk, songs and images. A file NAME.redirect answers a request for NAME with a
 * redirect to the address it holds. "Range: bytes=N-" is honoured, so downloads can resume.
 */
package com.obvanex.appcloud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StandInServer {

	/** the folder the bundled site lives in */
	public static final File SITE = new File("stubs/server/site");

	private final File root;
	private final HttpServer server;

	/** serves root on 127.0.0.1 at port (0: any free port) */
	public StandInServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** on the port the address names, e.g. "http://127.0.0.1:8301/" */
	public static StandInServer at(String address, File root) throws IOException {
		return new StandInServer(root, URI.create(address).getPort());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			if (path.endsWith("/node") && uri.getQuery() != null) {
				path = "/nodes/" + param(uri.getQuery(), "node") + ".json";
			}
			File file = new File(root, path);
			File redirect = new File(root, path + ".redirect");
			if (redirect.isFile()) {
				ex.getResponseHeaders().set("Location", read(redirect).trim());
				ex.sendResponseHeaders(302, -1);
			} else if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
				send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				String range = ex.getRequestHeaders().getFirst("Range");
				if (range != null && range.startsWith("bytes=")) {
					int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
					if (from >= body.length) {
						send(ex, 416, new byte[0]);
						return;
					}
					byte[] rest = new byte[body.length - from];
					System.arraycopy(body, from, rest, 0, rest.length);
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
					send(ex, 206, rest);
				} else {
					send(ex, 200, body);
				}
			}
		} finally {
			ex.close();
		}
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
