package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the calendar store
 * (api.storefront.example, test.storefront.example: calendar_service.json, /subscribe, icons), the
 * event share upload (share.example/upload/) and the update notice
 * (updates.example/weekcal/updates.json.php). One JDK HttpsServer on 127.0.0.1:443, found through
 * stubs/hosts (-Djdk.net.hosts.file) and trusted through the key store the build makes with keytool
 * (-Djavax.net.ssl.trustStore), which the server also uses as its key. The answers are computed from
 * the request and the data files in stubs/server/.
 */
public class StandInServer {

	private static final String DATA = "stubs/server/";
	private static final Map<String, String> _uploads = new ConcurrentHashMap<String, String>();

	/**
	 * Starts the server once per JVM: each Robolectric sandbox loads this class anew, so the
	 * started flag is a system property.
	 */
	public static synchronized void start() throws Exception {
		if (System.getProperty("stubs.server") != null)
			return;

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", StandInServer::_handle);
		// started from a daemon thread, the server's thread is a daemon too and ends with the run
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
		System.setProperty("stubs.server", "started");
	}

	private static void _handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = _params(ex);
			String host = ex.getRequestHeaders().getFirst("Host");

			if (path.equals("/calendar_service.json"))
				_catalogue(ex, params, host);
			else if (path.equals("/subscribe"))
				_subscribe(ex, params, host);
			else if (path.startsWith("/icons/"))
				_icon(ex, path.substring(7));
			else if (path.equals("/weekcal/updates.json.php"))
				_update(ex, params);
			else if (path.equals("/upload/"))
				_upload(ex, params, host);
			else if (path.startsWith("/e/") && _uploads.containsKey(path.substring(3)))
				_send(ex, 200, "text/calendar; charset=UTF-8", _uploads.get(path.substring(3)));
			else
				_send(ex, 404, "text/plain", "not found: " + path);
		} catch (Exception e) {
			try {
				_send(ex, 500, "text/plain", e.toString());
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The categories and calendars under catid (0, the root, when absent) from catalogue.tsv, in the
	 * shape CalendarStoreService._parse reads; icons point back at this server.
	 */
	private static void _catalogue(HttpExchange ex, Map<String, String> params, String host) throws Exception {
		String catid = params.containsKey("catid") ? params.get("catid") : "0";
		boolean known = catid.equals("0");
		StringBuilder categories = new StringBuilder();
		StringBuilder calendars = new StringBuilder();

		for (String[] row : _rows("catalogue.tsv")) {
			if (row[0].equals("category") && row[1].equals(catid))
				known = true;
			if (!row[2].equals(catid))
				continue;
			String icon = _quote("https://" + host + "/icons/" + row[4] + ".png");
			if (row[0].equals("category"))
				categories.append(categories.length() > 0 ? "," : "").append("{\"@attributes\":{\"id\":" + row[1] + "},\"title\":" + _quote(row[3]) + ",\"icon\":" + icon + "}");
			else
				calendars.append(calendars.length() > 0 ? "," : "").append("{\"@attributes\":{\"id\":" + row[1] + ",\"purchase_id\":" + _quote(row[5]) + "},\"calendar_title\":" + _quote(row[3]) + ",\"icon\":" + icon + ",\"price\":" + _quote(row[6]) + "}");
		}

		if (!known)
			_send(ex, 404, "text/plain", "no category " + catid);
		else
			_send(ex, 200, "application/json", "{\"current_category\":{\"@attributes\":{\"id\":" + catid + "},\"sub_categories\":{\"category\":[" + categories + "]},\"calendars\":{\"calendar\":[" + calendars + "]}}}");
	}

	/**
	 * The ICS of the calendar named by purchase_id (sent URL-encoded once more by the app) and/or
	 * calendar_id: file SKU.ics, or SKU.REV.ics for rev=REV. X-SYNC-URL is added and names the next
	 * version where a file for it exists, so a sync after the import fetches the changed calendar.
	 */
	private static void _subscribe(HttpExchange ex, Map<String, String> params, String host) throws Exception {
		String sku = params.containsKey("purchase_id") ? URLDecoder.decode(params.get("purchase_id"), "UTF-8") : null;
		String id = params.get("calendar_id");
		String[] calendar = null;

		for (String[] row : _rows("catalogue.tsv")) {
			if (row[0].equals("calendar") && (sku != null || id != null) && (sku == null || sku.equals(row[5])) && (id == null || id.equals(row[1])))
				calendar = row;
		}
		int rev = params.containsKey("rev") ? Integer.parseInt(params.get("rev")) : 1;
		File file = _icsFile(calendar, rev);

		if (file == null || !file.exists()) {
			_send(ex, 404, "text/plain", "no calendar " + sku + " (" + id + ") version " + rev);
			return;
		}
		int next = _icsFile(calendar, rev + 1).exists() ? rev + 1 : rev;
		List<String> ics = _lines(file);
		ics.add(1, "X-SYNC-URL:https://" + host + "/subscribe?calendar_id=" + calendar[1] + "&rev=" + next);
		_send(ex, 200, "text/calendar; charset=UTF-8", String.join("\n", ics) + "\n");
	}

	private static File _icsFile(String[] calendar, int rev) {
		return calendar == null ? null : new File(DATA + calendar[5] + (rev == 1 ? "" : "." + rev) + ".ics");
	}

	/**
	 * A small square PNG in the colour its name gives (RRGGBB).
	 */
	private static void _icon(HttpExchange ex, String name) throws Exception {
		if (!name.matches("[0-9A-Fa-f]{6}\\.png")) {
			_send(ex, 404, "text/plain", "no icon " + name);
			return;
		}
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int colour = Integer.parseInt(name.substring(0, 6), 16);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, colour);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		_send(ex, 200, "image/png", png.toByteArray());
	}

	/**
	 * The newest notice (highest id) in updates.tsv for the asked app version or for any (*); {} when
	 * none is.
	 */
	private static void _update(HttpExchange ex, Map<String, String> params) throws Exception {
		String[] newest = null;

		for (String[] row : _rows("updates.tsv")) {
			if ((row[1].equals("*") || row[1].equals(params.get("appversion"))) && (newest == null || Integer.parseInt(row[0]) > Integer.parseInt(newest[0])))
				newest = row;
		}
		_send(ex, 200, "application/json", newest == null ? "{}" : "{\"id\":" + newest[0] + ",\"title\":" + _quote(newest[2]) + ",\"message\":" + _quote(newest[3]) + ",\"ctaurl\":" + _quote(newest[4]) + "}");
	}

	/**
	 * Keeps the uploaded event's ICS (form value, URL-encoded once more, Base64) and answers with the
	 * address it can be fetched back from.
	 */
	private static void _upload(HttpExchange ex, Map<String, String> params, String host) throws Exception {
		if (!params.containsKey("ical")) {
			_send(ex, 200, "text/plain", "result=error");
			return;
		}
		String ics = new String(Base64.getMimeDecoder().decode(URLDecoder.decode(params.get("ical"), "UTF-8")), StandardCharsets.UTF_8);
		String id = String.valueOf(_uploads.size() + 1);
		_uploads.put(id, ics);
		_send(ex, 200, "text/plain", "result=ok&url=" + URLEncoder.encode("https://" + host + "/e/" + id, "UTF-8"));
	}

	/**
	 * Query and form parameters together, each decoded once.
	 */
	private static Map<String, String> _params(HttpExchange ex) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);

		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static List<String> _lines(File file) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#"))
				lines.add(line);
		}
		return lines;
	}

	private static List<String[]> _rows(String name) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : _lines(new File(DATA + name)))
			rows.add(line.split("\t"));
		return rows;
	}

	private static String _quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				json.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				json.append(String.format("\\u%04x", (int) c));
			else
				json.append(c);
		}
		return json.append('"').toString();
	}

	private static void _send(HttpExchange ex, int status, String type, String body) throws Exception {
		_send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void _send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
