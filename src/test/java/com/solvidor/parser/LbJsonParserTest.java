package com.solvidor.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.solvidor.data.DataHolder;
import com.solvidor.utils.Addon;
import com.solvidor.utils.Configuration;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LbJsonParserTest {
	private StandInServer server;

	@Before
	public void setUp() {
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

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

		assertEquals("ad_listing", config.requestUrls.get("ad_listing"));
		assertEquals(server.store.config.getJSONObject("request_urls").length(), config.requestUrls.size());
		assertEquals("1", config.settingsValueHolder.get("core_enable_country"));
		assertEquals("1", config.settingsValueHolder.get("show_count"));
		assertEquals("XA", config.defaultCountryId);
		assertEquals("Examplia", config.defaultCountryName);
		assertEquals("101", config.defaultLocId);
		assertEquals("North Province", config.defaultLocName);
		assertEquals(3, config.categoryArrayList.size());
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
