package tiny.lib.wmsg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN: the web-message server is outside code that can't be had here. This small server on
 * this machine's loopback serves the files of one folder under a base path, as the app asks for
 * them: <base>/state, <base>/messages (a JSON array of message ids) and <base>/<id>/msg (the
 * message's script). A path with no file answers 404. Point the app at it with the "base_url"
 * setting of the "wmsg" preferences (see SimpleWebMessage.baseUrl()).
 */
public class StandInMessageServer {
	private final HttpServer server;
	private final String basePath;

	public StandInMessageServer(final File root, final String basePath) throws IOException {
		this.basePath = basePath;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(basePath, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath().substring(basePath.length()));
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	/** The base URL to give the app, without the package name that SimpleWebMessage appends. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
	}

	public void stop() {
		server.stop(0);
	}
}
