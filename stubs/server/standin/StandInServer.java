// Stand-in for the app's backend (which can't be had here): an HTTP server on 127.0.0.1:80 that answers the app's tasks and images.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every API call is a POST (a WebView page a GET) to /mobiledemo/index.php?option=com_listbingoapp&task=NAME and is
 * answered by the Task registered under NAME; any other GET is an image (ConfigTasks.image) or 404.
 */
public class StandInServer {
	public final Store store;
	private final Map<String, Task> tasks = new HashMap<String, Task>();
	private HttpServer server;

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

	/** Listens on 127.0.0.1 port 80 with a fresh store; the JVM's hosts file maps the app's hosts there. */
	public static StandInServer start() {
		StandInServer s = new StandInServer(new Store());
		try {
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (IOException e) {
			throw new IllegalStateException("port 80", e);
		}
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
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
