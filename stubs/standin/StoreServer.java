/*
 * Stand-in for the app store's web pages that AutoImageProvider reads an app's cover image from
 * (its details page, then the image the page's <img class="cover-image" src="..."> names), for
 * runs on this machine: point the system property storeDetailsUrl at detailsUrl(). A small
 * HTTP/1.1 server on 127.0.0.1 only, one request per connection. For each package whose cover
 * image file it is given it serves a details page at /store/apps/details?id=<package> and the
 * file's current bytes at /covers/<package>; anything else gets 404.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * A daemon thread accepts connections one at a time. For each one, answer reads only the request
 * line and routes it to a generated details page, the cover file's bytes or an error status, each
 * written by send with a fixed length before the socket is closed.
 */
public class StoreServer {
	private final ServerSocket server;
	private final Map<String, File> covers;

	public StoreServer(Map<String, File> covers) throws IOException {
		this.covers = covers;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread("StoreServer") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						answer(s);
					} catch (IOException e) {
						if (!server.isClosed()) e.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private String base() {
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	public String detailsUrl() {
		return base() + "/store/apps/details?id=";
	}

	public void stop() throws IOException {
		server.close();
	}

	private void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] request = String.valueOf(in.readLine()).split(" ");
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			// headers are not needed
		}
		String target = request.length > 1 ? request[1] : "";
		OutputStream out = s.getOutputStream();
		if (!request[0].equals("GET")) {
			send(out, "405 Method Not Allowed", "text/plain", new byte[0]);
		} else if (target.startsWith("/store/apps/details?id=") && covers.containsKey(target.substring(23))) {
			String pkg = target.substring(23);
			String page = "<html><head><title>" + pkg + "</title></head><body>\n<div class=\"details\">\n"
					+ "<img class=\"cover-image\" src=\"" + base() + "/covers/" + pkg + "\" alt=\"Cover art\">\n"
					+ "</div>\n</body></html>\n";
			send(out, "200 OK", "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		} else if (target.startsWith("/covers/") && covers.containsKey(target.substring(8)) && covers.get(target.substring(8)).isFile()) {
			send(out, "200 OK", "image/png", Files.readAllBytes(covers.get(target.substring(8)).toPath()));
		} else {
			send(out, "404 Not Found", "text/plain", new byte[0]);
		}
	}

	private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
