// Stand-in for Google's map web services, which can't be reached here: a small HTTP server that
// answers the three requests the app makes. Places nearby search returns the places of its own
// data file (places.tsv) that match the request's keyword or type, nearest first; Place details
// returns one place by its reference; the static map is a plain image of the requested size.
// Start it with: java -cp target/classes mapsstandin.MapServicesServer [port] [places.tsv]
package mapsstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class MapServicesServer
{
	/** One line of places.tsv. */
	static final class Place
	{
		String reference, name, types, keywords, vicinity, phone;
		double lat, lng;
	}

	private final List<Place> places = new ArrayList<Place>();
	private final HttpServer server;

	/** Listens on 127.0.0.1 at port (0 picks a free one). */
	public MapServicesServer(int port, File placesFile) throws IOException
	{
		for (String line : Files.readAllLines(placesFile.toPath(), StandardCharsets.UTF_8))
		{
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 8)
				continue;
			Place p = new Place();
			p.reference = f[0];
			p.name = f[1];
			p.types = f[2];
			p.keywords = f[3];
			p.lat = Double.parseDouble(f[4]);
			p.lng = Double.parseDouble(f[5]);
			p.vicinity = f[6];
			p.phone = f[7];
			places.add(p);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/maps/api/place/nearbysearch/json", this::nearby);
		server.createContext("/maps/api/place/details/json", this::details);
		server.createContext("/maps/api/staticmap", this::staticMap);
		server.start();
	}

	/** The address the app's "agencyapp.maps.url" setting takes. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> params = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private void nearby(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = query(exchange);
		// A missing location becomes 0,0 in this stub, while the Places API rejects a nearby
		// search without one as an invalid request.
		String[] location = params.getOrDefault("location", "0,0").split(",");
		final double lat = Double.parseDouble(location[0]);
		final double lng = Double.parseDouble(location[1]);
		String keyword = params.getOrDefault("keyword", "").toLowerCase(Locale.US);
		String type = params.getOrDefault("types", "");

		List<Place> found = new ArrayList<Place>();
		for (Place p : places)
		{
			boolean byKeyword = keyword.length() > 0 && (p.keywords.toLowerCase(Locale.US).contains(keyword) || p.name.toLowerCase(Locale.US).contains(keyword));
			boolean byType = type.length() > 0 && ("," + p.types + ",").contains("," + type + ",");
			if (byKeyword || byType)
				found.add(p);
		}
		// This stub always sorts matches by squared distance in degrees, whereas the Places nearby
		// search ranks by prominence unless the request asks to rank by distance.
		found.sort(Comparator.comparingDouble(p -> (p.lat - lat) * (p.lat - lat) + (p.lng - lng) * (p.lng - lng)));

		StringBuilder json = new StringBuilder("{\"results\":[");
		for (int i = 0; i < found.size(); i++)
			json.append(i > 0 ? "," : "").append(placeJson(found.get(i)));
		json.append("],\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}");
		send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void details(HttpExchange exchange) throws IOException
	{
		String reference = query(exchange).get("reference");
		for (Place p : places)
		{
			if (p.reference.equals(reference))
			{
				String json = "{\"result\":" + placeJson(p) + ",\"status\":\"OK\"}";
				send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(exchange, 200, "application/json", "{\"status\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8));
	}

	private static String placeJson(Place p)
	{
		return String.format(Locale.US, "{\"name\":%s,\"reference\":%s,\"vicinity\":%s,\"international_phone_number\":%s,"
				+ "\"types\":[%s],\"geometry\":{\"location\":{\"lat\":%f,\"lng\":%f}}}",
				quote(p.name), quote(p.reference), quote(p.vicinity), quote(p.phone),
				p.types.isEmpty() ? "" : quote(p.types).replace(",", "\",\""), p.lat, p.lng);
	}

	static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A light grey picture of the requested size with a blue dot for the marker at its centre. */
	private void staticMap(HttpExchange exchange) throws IOException
	{
		// The image ignores center, zoom and markers and shows only a grey field with a centred
		// dot, unlike the Static Maps API, which draws the map for the requested place.
		String[] size = query(exchange).getOrDefault("size", "360x360").split("x");
		int w = Integer.parseInt(size[0]);
		int h = Integer.parseInt(size[1]);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE5E3DF));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0x3366CC));
		g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File data = new File(args.length > 1 ? args[1] : "stubs/mapsstandin/places.tsv");
		System.out.println("Map services stand-in at " + new MapServicesServer(port, data).url());
	}
}
