// Stand-in map server: not a real WMS server. It answers a WMS GetMap request with a plain PNG
// of the asked WIDTH x HEIGHT, and anything else with 400, so that /gis can be tried without one.
// Run: java stubs/MapServer.java [port, default 7090]

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class MapServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8).toUpperCase(), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			byte[] body;
			int status = 200;
			try {
				if (!"WMS".equalsIgnoreCase(query.get("SERVICE")) || !"GetMap".equalsIgnoreCase(query.get("REQUEST"))) {
					throw new IllegalArgumentException("Only WMS GetMap is served");
				}
				// Only WIDTH and HEIGHT are read, while LAYERS, BBOX, CRS and FORMAT are ignored,
				// so a flat PNG comes back where a WMS server renders the asked layers.
				BufferedImage image = new BufferedImage(Integer.parseInt(query.get("WIDTH")), Integer.parseInt(query.get("HEIGHT")), BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = image.createGraphics();
				graphics.setColor(new Color(200, 220, 240));
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
				graphics.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				body = png.toByteArray();
				exchange.getResponseHeaders().set("Content-Type", "image/png");
			} catch (Exception exception) {
				status = 400;
				// Errors come as plain text, not as the XML service exception report a WMS server
				// sends.
				body = String.valueOf(exception.getMessage()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			}
		});
		server.start();
		System.out.println("Map server on port " + port);
	}
}
