// Stand-in for the launcher's server (https://api.launcher.example, a licence and trace server that can't
// be had here). It always refuses a licence: trial days 0, no purchased code, every purchase validation
// refused. It serves its own config.xml, icons and a small weather table from stubs/server, and records
// (prints) traces, registered purchases and cancel reasons. stubs/hosts points the name at 127.0.0.1.
// Its TLS key and certificate are the test JVM's trust store, which the build makes with keytool.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LauncherServer {
	private static final File DATA = new File("stubs/server");
	/** What the server recorded, a line each, as it printed them. */
	public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/services/", LauncherServer::service);
		server.createContext("/launcher/icons/", LauncherServer::icon);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void record(String line) {
		System.out.println("[server] " + line);
		records.add(line);
	}

	private static void service(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String name = exchange.getRequestURI().getPath().replaceAll(".*/|\\.php$", "");
		switch (name) {
		case "ping":
			answer(exchange, 200, "ok");
			break;
		case "getDaysToTry":
			answer(exchange, 200, "0");
			break;
		case "getGooglePurchasedCode":
			answer(exchange, 200, "");
			break;
		case "getGooglePurchaseCode":
			answer(exchange, 200, UUID.randomUUID().toString());
			break;
		case "validatePurchase":
			record("purchase validation refused for " + q.get("email") + " code " + q.get("code"));
			answer(exchange, 200, "refused");
			break;
		case "postTrace":
			record("trace from " + q.get("email") + " on " + q.get("device") + ": " + q.get("trace").split("\n")[0]);
			answer(exchange, 200, "ok");
			break;
		case "registerPurchase":
			record("purchase registered for " + q.get("email") + " code " + q.get("code"));
			answer(exchange, 200, "ok");
			break;
		case "registerPurchaseCancelled":
			record("purchase cancelled by " + q.get("email") + " code " + q.get("code") + " reason " + q.get("reason"));
			answer(exchange, 200, "ok");
			break;
		case "getLauncherConfig":
			String config = new String(Files.readAllBytes(new File(DATA, "config.xml").toPath()), StandardCharsets.UTF_8);
			Matcher version = Pattern.compile("<launcher version=\"([^\"]*)\"").matcher(config);
			version.find();
			answer(exchange, 200, version.group(1).equals(q.get("since")) ? "updated" : config);
			break;
		case "getWeather":
			String[] city = findCity(q);
			answer(exchange, city == null ? 404 : 200, city == null ? "unknown location" : "{\"city\":\"" + city[0] + ", " + city[1]
					+ "\",\"temp\":" + city[4] + ",\"condition\":\"" + city[5] + "\",\"icon\":\"" + city[5].toLowerCase() + "\"}");
			break;
		default:
			answer(exchange, 404, "unknown service");
		}
	}

	// the city named (before any comma), or the nearest one to lat and lon
	private static String[] findCity(Map<String, String> q) throws IOException {
		String[] found = null;
		double best = Double.MAX_VALUE;
		for (String line : Files.readAllLines(new File(DATA, "cities.tsv").toPath())) {
			String[] city = line.split("\t");
			if (q.containsKey("location")) {
				if (q.get("location").split(",")[0].trim().equalsIgnoreCase(city[0])) return city;
			} else {
				double dLat = Double.parseDouble(city[2]) - Double.parseDouble(q.get("lat"));
				double dLon = Double.parseDouble(city[3]) - Double.parseDouble(q.get("lon"));
				if (dLat * dLat + dLon * dLon < best) {
					best = dLat * dLat + dLon * dLon;
					found = city;
				}
			}
		}
		return found;
	}

	private static void icon(HttpExchange exchange) throws IOException {
		File file = new File(DATA, "icons/" + new File(exchange.getRequestURI().getPath()).getName());
		if (file.isFile()) {
			answer(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			answer(exchange, 404, "no such icon");
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		answer(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
