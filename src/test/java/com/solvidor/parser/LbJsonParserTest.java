package com.solvidor.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.solvidor.StandInTest;
import com.solvidor.data.DataHolder;
import com.solvidor.utils.Addon;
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
		connection.setDoOutput(true);
		connection.getOutputStream().write("token=0".getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void parseConfigJson_readsTheServersConfiguration() throws Exception {
		Configuration config = LbJsonParser.parseConfigJson(fetchConfiguration());

		assertEquals(server.store.config.getJSONObject("request_urls").length(), config.requestUrls.size());
		assertEquals("1", config.settingsValueHolder.get("show_count"));
		assertEquals("XA", config.defaultCountryId);
		assertEquals("Examplia", config.defaultCountryName);
		assertEquals("101", config.defaultLocId);
		assertEquals("North Province", config.defaultLocName);
		Addon pms = config.addonArrayList.get(0);
		assertEquals("pms", pms.addonName);
		assertEquals("true", pms.enableState);
		assertEquals("About your ad: {ADTITLE}", pms.params.get("pms_subject"));
	}

	@Test
	public void parseConfigJson_failsWithoutRequestUrls() throws Exception {
		JSONObject document = new JSONObject(fetchConfiguration());
		document.remove("request_urls");

		assertThrows(JSONException.class, () -> LbJsonParser.parseConfigJson(document.toString()));
	}
}
