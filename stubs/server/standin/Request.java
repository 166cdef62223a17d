// Stand-in for the app's backend (which can't be had here): one request, its task and its form fields.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Request {
	public final String task;
	/** Text fields: the query's (but option and task), then the url-encoded body's or the multipart text parts. */
	public final Map<String, String> params = new HashMap<String, String>();
	/** Multipart byte parts (those with a filename), possibly empty. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Request(String rawQuery, String contentType, byte[] body) {
		Map<String, String> query = new HashMap<String, String>();
		decodeForm(rawQuery, query);
		task = query.remove("task");
		query.remove("option");
		params.putAll(query);
		if (contentType != null && contentType.contains("multipart/form-data")) {
			decodeMultipart(contentType, body);
		} else {
			decodeForm(new String(body, StandardCharsets.ISO_8859_1), params);
		}
	}

	public String param(String k) {
		return params.get(k);
	}

	public int intParam(String k, int dflt) {
		try {
			return Integer.parseInt(params.get(k).trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** The first value of a key wins (a raw value that holds '&' or '=' is cut there). */
	private static void decodeForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			into.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** AQuery writes "--*****" parts: Content-Disposition: form-data; name="k" [; filename="k"], a blank line, the data, CRLF. */
	private void decodeMultipart(String contentType, byte[] body) {
		int b = contentType.indexOf("boundary=");
		String boundary = b < 0 ? "*****" : contentType.substring(b + 9).split(";")[0].trim();
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		while (pos >= 0) {
			int start = pos + next.length - 2;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;
			int end = indexOf(body, next, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (end < 0 || headEnd < 0 || headEnd > end)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
			String name = attribute(head, "name");
			if (name != null) {
				if (attribute(head, "filename") != null)
					files.put(name, data);
				else
					params.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
	}

	private static String attribute(String head, String attr) {
		String mark = " " + attr + "=\"";
		int i = head.indexOf(mark);
		if (i < 0)
			return null;
		int from = i + mark.length();
		return head.substring(from, head.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
