// Stand-in for the app's backend (which can't be had here): the configuration task, the images and the static map.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigTasks {

	static void register(StandInServer server) {
		Store store = server.store;
		server.register("front.mainconfig", request -> mainConfig(store));
	}

	/** The stored configuration with the top-level categories (parentId "0") as "categories". */
	static JSONObject mainConfig(Store store) throws Exception {
		JSONObject config = new JSONObject(store.config.toString());
		JSONArray categories = new JSONArray();
		for (int i = 0; i < store.categories.length(); i++) {
			JSONObject category = store.categories.getJSONObject(i);
			if (category.getString("parentId").equals("0"))
				categories.put(category);
		}
		config.put("categories", categories);
		return config;
	}

	/**
	 * The static map (maps.google.com/maps/api/staticmap) is a plain image; a .png/.jpg path that the data names is a
	 * plain image coloured by its kind (user, badge, other); anything else is null (404).
	 */
	static byte[] image(Store store, String path) throws IOException {
		// Every static map request gets the same 200 x 200 image of one colour, since only the
		// path is read and its centre, zoom, size and markers are ignored; the Google Static Maps
		// API instead draws the map those parameters ask for, at the requested size.
		if (path.equals("/maps/api/staticmap"))
			return png(200, 200, 0xB8D8B0);
		String p = path.substring(1);
		String lower = p.toLowerCase();
		if (p.isEmpty() || !(lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) || !store.names(p))
			return null;
		if (p.contains("users/"))
			return png(64, 64, 0x3F6FB5);
		if (p.contains("badges/"))
			return png(32, 32, 0xE0B020);
		return png(96, 72, 0xD9733A);
	}

	/** A w x h PNG of one colour (0xRRGGBB). */
	public static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < h; y++) {
			deflater.write(0);
			for (int x = 0; x < w; x++) {
				deflater.write(rgb >> 16);
				deflater.write(rgb >> 8);
				deflater.write(rgb);
			}
		}
		deflater.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(w);
		ihdr.writeInt(h);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
