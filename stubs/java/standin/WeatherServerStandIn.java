package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Stand-in for the weather server that GoogleWeatherHandler asked, which is gone: a small HTTP
 * server on 127.0.0.1 that answers "?weather=CITY" with the XML that the handler reads (city, unit
 * system, current conditions with °F and °C, icon, humidity, wind, four forecast days), computed
 * from a data file of cities (default stubs/weather/cities.txt); a value that the file leaves
 * empty is left out of the reply. A city is matched by its whole
 * name or the part before the comma, in any case; an unknown city gets a reply without a city.
 */
public class WeatherServerStandIn {

	private final HttpServer server;
	private final String citiesFile;

	public WeatherServerStandIn(String citiesFile) throws IOException {
		this.citiesFile = citiesFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ig/api", this::answer);
		server.start();
	}

	/** The address to give GoogleWeatherHandler as the system property weather.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ig/api";
	}

	private void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String city = query != null && query.startsWith("weather=")
				? URLDecoder.decode(query.substring("weather=".length()), "UTF-8") : "";
		byte[] body = reply(find(city.trim())).getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String[] find(String city) throws IOException {
		for (String line : Files.readAllLines(Paths.get(citiesFile), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] fields = line.split(";");
			String name = fields[0];
			if (!city.isEmpty() && (name.equalsIgnoreCase(city) || name.split(",")[0].trim().equalsIgnoreCase(city))) {
				return fields;
			}
		}
		return null;
	}

	/** A tag with its data, or nothing where the data file leaves the value out. */
	private static String data(String tag, Object value) {
		if (String.valueOf(value).isEmpty()) {
			return "";
		}
		return "<" + tag + " data=\"" + String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;") + "\"/>";
	}

	private static long fahrenheit(int celsius) {
		return Math.round(celsius * 9 / 5.0 + 32);
	}

	private static String reply(String[] city) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
		if (city == null) {
			xml.append(data("problem_cause", ""));
		} else {
			boolean si = city[1].equals("SI");
			String now = city[2];
			Calendar day = Calendar.getInstance();
			xml.append("<forecast_information>").append(data("city", city[0]))
					.append(data("forecast_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime())))
					.append(data("unit_system", city[1])).append("</forecast_information>");
			xml.append("<current_conditions>").append(data("condition", city[3]))
					.append(data("temp_f", now.isEmpty() ? "" : fahrenheit(Integer.parseInt(now))))
					.append(data("temp_c", now)).append(data("humidity", city[5].isEmpty() ? "" : "Humidity: " + city[5] + "%"))
					.append(data("icon", city[4].isEmpty() ? "" : "/ig/images/weather/" + city[4] + ".gif"))
					.append(data("wind_condition", city[6].isEmpty() ? "" : "Wind: " + city[6])).append("</current_conditions>");
			for (int i = 7; i < 11; i++) {
				String[] forecast = city[i].split(" ");
				int low = Integer.parseInt(forecast[1]);
				int high = Integer.parseInt(forecast[2]);
				xml.append("<forecast_conditions>")
						.append(data("day_of_week", new SimpleDateFormat("EEE", Locale.US).format(day.getTime())))
						.append(data("low", si ? low : fahrenheit(low))).append(data("high", si ? high : fahrenheit(high)))
						.append(data("icon", "/ig/images/weather/" + forecast[0] + ".gif"))
						.append(data("condition", forecast[0].replace('_', ' '))).append("</forecast_conditions>");
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		return xml.append("</weather></xml_api_reply>").toString();
	}
}
