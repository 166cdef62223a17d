/*
 * Tests LbJsonParser.parseConfigJson on the configuration document the server returns. Each test
 * fetches the document, changes one field and parses the result.
 */
package com.solvidor.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.solvidor.StandInTest;
import com.solvidor.data.DataHolder;
import com.solvidor.utils.Configuration;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class LbJsonParserTest extends StandInTest {
	/** The configuration as the launch screen asks for it: a POST to the app's own URL. */
	private String fetchConfiguration() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(DataHolder.mainConfigFetchUrl).openConnection();
		// setDoOutput makes the connection send token=0 as a POST body. getInputStream then sends
		// the request, and the reply is read whole as UTF-8.
		connection.setDoOutput(true);
		connection.getOutputStream().write("token=0".getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aDefaultPlaceWithAnEmptyNameParses() throws Exception {
		// For "12," the parser must give id "12" and an empty name, and for "XA," id "XA" and an
		// empty name.
		JSONObject document = new JSONObject(fetchConfiguration()).put("default_location", "12,").put("default_country", "XA,");
		Configuration config = LbJsonParser.parseConfigJson(document.toString());

		assertEquals("12", config.defaultLocId);
		assertEquals("", config.defaultLocName);
		assertEquals("XA", config.defaultCountryId);
		assertEquals("", config.defaultCountryName);
	}

	@Test
	public void aConfigurationWithoutRequestUrlsFailsToParse() throws Exception {
		JSONObject document = new JSONObject(fetchConfiguration());
		// Without request_urls the parse must throw JSONException rather than return a partial
		// Configuration.
		document.remove("request_urls");

		assertThrows(JSONException.class, () -> LbJsonParser.parseConfigJson(document.toString()));
	}
}
