// Stand-in for the app's backend (which can't be had here): one task's answer, computed from the request and the store.
package standin;

public interface Task {
	/** A JSONObject (sent as its text), a String (sent as text/html, UTF-8) or null (404). */
	Object answer(Request request) throws Exception;
}
