/*
 * Stand-in for the current-weather web service that com.ss.weather.WeatherInfo queries
 * (GET /data/2.5/weather?lat=..&lon=..&lang=..&units=metric&APPID=..). The service can't be
 * reached here, so this small HTTP server listens on 127.0.0.1 and answers in the JSON shape
 * WeatherInfo parses (main.temp/temp_min/temp_max/humidity, wind.speed/deg,
 * weather[0].id/description/icon), in metric units, from the observation in its table nearest to
 * the asked point. A missing or out-of-range coordinate gets the service's 400 error reply.
 * WeatherInfo is pointed here by the system property weather.host=127.0.0.1:<port>.
 *
 *   java -cp target/classes com.ss.weather.stub.WeatherServer [port]
 */
package com.ss.weather.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers each request on the weather path in handle, which parses the raw query into a map,
 * rejects bad coordinates, and fills a JSON template from the row that nearest picks in the
 * copy-on-write table, so rows added meanwhile don't disturb a scan in progress.
 */
public class WeatherServer implements HttpHandler {
	/** One station's reading: temperatures in °C, humidity in %, wind in m/s from deg. */
	public static class Observation {
		final String name;
		final double lat, lon, temp, tempMin, tempMax, humidity, windSpeed, windDeg;
		final int id;
		final String description, icon;

		public Observation(String name, double lat, double lon, double temp, double tempMin, double tempMax,
				double humidity, double windSpeed, double windDeg, int id, String description, String icon) {
			this.name = name;
			this.lat = lat;
			this.lon = lon;
			this.temp = temp;
			this.tempMin = tempMin;
			this.tempMax = tempMax;
			this.humidity = humidity;
			this.windSpeed = windSpeed;
			this.windDeg = windDeg;
			this.id = id;
			this.description = description;
			this.icon = icon;
		}
	}

	/** The observations answered from; a newer one for a place can be added in front. */
	public final List<Observation> table = new CopyOnWriteArrayList<Observation>(Arrays.asList(
			new Observation("Seoul", 37.5665, 126.9780, 18.4, 15.1, 21.2, 55, 3.1, 270, 800, "clear sky", "01d"),
			new Observation("New York", 40.7128, -74.0060, 9.6, 7.2, 12.0, 71, 5.4, 45, 500, "light rain", "10d"),
			new Observation("London", 51.5074, -0.1278, 11.3, 9.8, 12.9, 82, 4.6, 225, 804, "overcast clouds", "04d"),
			new Observation("Sydney", -33.8688, 151.2093, 24.1, 19.5, 26.0, 60, 6.2, 135, 802, "scattered clouds", "03n")));

	private final HttpServer server;

	/** Starts listening on 127.0.0.1 at the port (0 picks a free one). */
	public WeatherServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 8);
		server.createContext("/data/2.5/weather", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		double lat, lon;
		try {
			lat = Double.parseDouble(q.get("lat"));
			lon = Double.parseDouble(q.get("lon"));
		} catch (Exception e) {
			lat = lon = Double.NaN;
		}
		if (!(Math.abs(lat) <= 90))
			reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
		else if (!(Math.abs(lon) <= 180))
			reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong longitude\"}");
		else {
			// Only lat and lon are read here. A missing or wrong APPID still gets 200, where the
			// public service answers 401, and description stays English whatever lang asks for,
			// where the service translates it.
			Observation o = nearest(lat, lon);
			reply(exchange, 200, String.format(Locale.ENGLISH,
					"{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},"
					+ "\"weather\":[{\"id\":%d,\"description\":\"%s\",\"icon\":\"%s\"}],"
					+ "\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"humidity\":%.0f},"
					+ "\"wind\":{\"speed\":%.1f,\"deg\":%.0f},"
					+ "\"dt\":%d,\"name\":\"%s\",\"cod\":200}",
					lon, lat, o.id, o.description, o.icon, o.temp, o.tempMin, o.tempMax, o.humidity,
					o.windSpeed, o.windDeg, System.currentTimeMillis() / 1000, o.name));
		}
	}

	/** The observation with the shortest great-circle distance to the point. */
	Observation nearest(double lat, double lon) {
		Observation best = null;
		double bestD = Double.MAX_VALUE;
		for (Observation o : table) {
			double dLat = Math.toRadians(o.lat - lat), dLon = Math.toRadians(o.lon - lon);
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(o.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
			if (a < bestD) {
				bestD = a;
				best = o;
			}
		}
		return best;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, b.length);
		OutputStream out = exchange.getResponseBody();
		out.write(b);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		WeatherServer s = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("weather stand-in listening on 127.0.0.1:" + s.getPort());
	}
}
