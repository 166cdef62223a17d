// Stand-in for the app's backend (which can't be had here): an HTTPS server on 127.0.0.1:443 that answers the app's tasks and
// images with the test certificate in stubs/server/standin.jks, and plain HTTP on port 80 for the static map alone.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Every API call is a POST (a WebView page a GET) to /mobiledemo/index.php?option=com_listbingoapp&task=NAME and is
 * answered by the Task registered under NAME; any other GET is an image (ConfigTasks.image) or 404.
 */
public class StandInServer {
	public final Store store;
	private final Map<String, Task> tasks = new HashMap<String, Task>();
	private HttpServer server, mapServer;

	public StandInServer(Store store) {
		this.store = store;
		ConfigTasks.register(this);
		PostTasks.register(this);
		AccountTasks.register(this);
		AdTasks.register(this);
		LocationTasks.register(this);
		ActTasks.register(this);
		WishTasks.register(this);
		PackageTasks.register(this);
	}

	/**
	 * Listens on 127.0.0.1 ports 443 and 80 (the static map) with a fresh store; the JVM's hosts file maps the app's hosts
	 * there, and its trust store (-Djavax.net.ssl.trustStore) holds the certificate.
	 */
	public static StandInServer start() {
		StandInServer s = new StandInServer(new Store());
		try {
			KeyStore keys = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream("stubs/server/standin.jks")) {
				keys.load(in, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "standin".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			s.server = https;
			s.mapServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (Exception e) {
			throw new IllegalStateException("ports 443 and 80", e);
		}
		s.server.createContext("/", s::handle);
		s.mapServer.createContext("/maps/", s::handle);
		s.server.start();
		s.mapServer.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		mapServer.stop(0);
	}

	public void register(String task, Task t) {
		tasks.put(task, t);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Object answer;
			if (path.equals("/mobiledemo/index.php")) {
				Request request = new Request(exchange.getRequestURI().getRawQuery(),
						exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
				Task task = tasks.get(request.task);
				synchronized (store) {
					answer = task != null ? task.answer(request)
							: new JSONObject().put("status", false).put("error", true).put("message", "unknown task");
				}
			} else {
				synchronized (store) {
					answer = ConfigTasks.image(store, exchange.getRequestURI().getPath());
				}
			}
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if (answer instanceof byte[]) {
				send(exchange, "image/png", (byte[]) answer);
			} else if (answer instanceof JSONObject) {
				send(exchange, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, "text/html; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
