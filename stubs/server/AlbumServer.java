package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the wallpaper-album server, JDK only, on 127.0.0.1. GET /album?req_count=N&last_id=ID
 * answers the album from albums/*.json with the smallest id above ID, or the first album when there
 * is none (it wraps round); GET /images/NAME?w=W serves images/NAME scaled to W pixels wide.
 * Start: java stubs/server/AlbumServer.java [port, 8089] [data folder, stubs/server]
 */
public class AlbumServer {
	private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port, new File(args.length > 1 ? args[1] : "stubs/server"));
		System.out.println("Album server on http://127.0.0.1:" + port + "/");
	}

	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/album", exchange -> {
			TreeMap<Integer, String> albums = new TreeMap<>();
			for (File file : new File(dir, "albums").listFiles()) {
				String album = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				Matcher id = ID.matcher(album);
				albums.put(id.find() ? Integer.parseInt(id.group(1)) : 0, album);
			}
			Map.Entry<Integer, String> next = albums.higherEntry(param(exchange, "last_id", 0));
			next = next != null ? next : albums.firstEntry();
			System.out.println("album " + exchange.getRequestURI().getQuery() + " -> " + next.getKey());
			String host = "\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
			String album = next.getValue().replace("\"/images/", host);
			send(exchange, 200, "application/json", album.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/images/", exchange -> {
			File file = new File(dir, "images/" + new File(exchange.getRequestURI().getPath()).getName());
			BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
			if (image == null) {
				send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			int width = Math.max(1, param(exchange, "w", image.getWidth()));
			int height = Math.max(1, image.getHeight() * width / image.getWidth());
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(scaled, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
		});
		server.start();
		return server;
	}

	private static int param(HttpExchange exchange, String name, int fallback) {
		String query = exchange.getRequestURI().getQuery();
		Matcher m = Pattern.compile("(?:^|&)" + name + "=(-?\\d+)").matcher(query == null ? "" : query);
		return m.find() ? Integer.parseInt(m.group(1)) : fallback;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
