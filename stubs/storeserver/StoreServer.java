/*
 * A stand-in for the store's download server. It answers the app's downloads from the files kept
 * under stubs/store (relative to the working directory): a request for "/store/<rest>" gets the
 * file stubs/store/<rest>, and a file that is not there gets 404. The app's URLs name other hosts
 * and reach this server through the http.proxyHost/http.proxyPort properties, so the host part of
 * a request is ignored.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StoreServer {

	private static final String STORE_PATH = "/store/";

	private HttpServer mServer;

	private File mRoot = new File("stubs/store");

	private StoreServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(STORE_PATH, new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.start();
	}

	/**
	 * Starts a server on a port the system chooses.
	 */
	public static StoreServer start() throws IOException {
		return new StoreServer(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		// getPath() gives the path decoded, also when the request line carries the whole URL
		String path = exchange.getRequestURI().getPath();
		File file = new File(mRoot, path.substring(STORE_PATH.length()));
		if (file.isFile()) {
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, data.length);
			OutputStream os = exchange.getResponseBody();
			os.write(data);
			os.close();
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}
}
