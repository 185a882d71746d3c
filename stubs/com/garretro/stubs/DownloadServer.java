/*
 * Stand-in for the vendor's download servers (downloads.vendor.example, downloads.example) that
 * InternetDownload reads with HTTP GET: update, logo, film, animation and picture files. It serves
 * the files of one folder by the request path and ignores the host, so the app's unchanged URLs
 * reach it once http.proxyHost=127.0.0.1 and http.proxyPort=getPort() are set; the request line then
 * carries the absolute URL, whose path is used. Missing files get 404. Licence files (any path with
 * /lics/) are always refused with 403. It listens on 127.0.0.1 on a free port.
 */
package com.garretro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer {
	private final File root;
	private HttpServer server;

	public DownloadServer(File root) {
		this.root = root;
	}

	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				File f = new File(root, path);
				if (path.contains("/lics/")) {
					ex.sendResponseHeaders(403, -1);
				} else if (!f.isFile()) {
					ex.sendResponseHeaders(404, -1);
				} else {
					byte[] data = Files.readAllBytes(f.toPath());
					// 0 would mean chunked; -1 sends Content-Length: 0.
					ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
					OutputStream out = ex.getResponseBody();
					out.write(data);
					out.close();
				}
				ex.close();
			}
		});
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
