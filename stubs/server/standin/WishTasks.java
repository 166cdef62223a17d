// Stand-in for the app's backend (which can't be had here): the user's wishlist and private messages.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishTasks {
	/** Rows a page; small, so that the seed data spans pages. */
	static final int PAGE_SIZE = 2;

	static void register(StandInServer server) {
		Store store = server.store;
		server.register("myWishList", request -> myWishList(store, request));
		server.register("view_message", request -> viewMessage(store, request));
		server.register("change_message_status", request -> changeMessageStatus(store, request));
		server.register("delete_message", request -> deleteMessage(store, request));
	}

	/** myWishList {page, token, order, orderingtype}: the ads of the user's store.wishlist rows, sorted as ad lists
	 * are (AdTasks.sort), save that a row's created_date is when it was saved: last saved first, or first with asc. */
	static JSONObject myWishList(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", false).put("message", "Please log in");
		List<JSONObject> ads = new ArrayList<JSONObject>();
		for (int i = store.wishlist.length() - 1; i >= 0; i--) {
			JSONObject row = store.wishlist.getJSONObject(i);
			JSONObject ad = Store.find(store.ads, "id", row.getString("adId"));
			if (row.getString("userId").equals(user.getString("id")) && ad != null)
				ads.add(ad);
		}
		String order = request.param("order");
		if (order != null && !order.equals("created_date"))
			AdTasks.sort(ads, request);
		else if ("asc".equals(request.param("orderingtype")))
			Collections.reverse(ads);
		JSONArray items = new JSONArray();
		for (JSONObject ad : Store.page(ads, request, PAGE_SIZE))
			items.put(new JSONObject(ad.toString()).put("userInfo", AdTasks.owner(store, ad.optString("userId"))));
		return new JSONObject().put("posted_ad_items", items).put("totalPages", Store.pages(ads.size(), PAGE_SIZE)).put("renew", 0);
	}

	/** wishlist work=remove {token, adId: "id,id"}: drops those ads from the user's wishlist; the app reads "status" (boolean). */
	static JSONObject removeFromWishlist(Store store, String userId, String adIds) throws Exception {
		List<String> ids = Store.ids(adIds);
		int removed = 0;
		for (int i = store.wishlist.length() - 1; i >= 0; i--) {
			JSONObject row = store.wishlist.getJSONObject(i);
			if (row.getString("userId").equals(userId) && ids.contains(row.getString("adId"))) {
				store.wishlist.remove(i);
				removed++;
			}
		}
		if (removed == 0)
			return new JSONObject().put("status", false).put("error", true).put("message", "No ad of your wishlist was selected");
		return new JSONObject().put("status", true).put("error", false).put("message", "Removed from your wishlist");
	}

	/**
	 * view_message {page, token, lastId}: the messages sent to the user (store.messages, as write_message stores them),
	 * newest first; lastId ("0": none) is the newest id of page 1, which keeps later pages from shifting.
	 */
	static JSONObject viewMessage(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", "false").put("message", "Please log in");
		long lastId = request.intParam("lastId", 0);
		List<JSONObject> messages = inbox(store, user);
		long newest = messages.isEmpty() ? 0 : Long.parseLong(messages.get(0).getString("id"));
		if (lastId > 0)
			messages.removeIf(m -> Long.parseLong(m.optString("id")) > lastId);
		JSONArray items = new JSONArray();
		for (JSONObject m : Store.page(messages, request, PAGE_SIZE))
			items.put(new JSONObject().put("id", m.getString("id")).put("title", m.getString("title"))
					.put("message", m.getString("message")).put("from", m.getString("from"))
					.put("received", m.getString("received")).put("status", m.getString("status")));
		return new JSONObject().put("message_info", items).put("lastId", String.valueOf(lastId > 0 ? lastId : newest))
				.put("totalPages", Store.pages(messages.size(), PAGE_SIZE));
	}

	/** change_message_status {status: "1" read, "0" unread, token, messageId: "id,id"}. */
	static JSONObject changeMessageStatus(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		String status = request.param("status");
		if (user == null || !("0".equals(status) || "1".equals(status)))
			return new JSONObject().put("status", "false").put("message", "The messages could not be changed");
		List<JSONObject> changed = selected(store, user, request.param("messageId"));
		for (JSONObject m : changed)
			m.put("status", status);
		if (changed.isEmpty())
			return new JSONObject().put("status", "false").put("message", "No message of yours was selected");
		return new JSONObject().put("status", "true").put("message", status.equals("1") ? "Marked as read" : "Marked as unread");
	}

	/** delete_message {token, messageId: "id,id"}: answers with the pages that remain. */
	static JSONObject deleteMessage(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", "false").put("message", "Please log in");
		List<JSONObject> deleted = selected(store, user, request.param("messageId"));
		Store.remove(store.messages, deleted);
		if (deleted.isEmpty())
			return new JSONObject().put("status", "false").put("message", "No message of yours was selected");
		return new JSONObject().put("status", "true").put("message", "Deleted")
				.put("totalPages", Store.pages(inbox(store, user).size(), PAGE_SIZE));
	}

	/** The messages to the user, newest (highest id) first. */
	private static List<JSONObject> inbox(Store store, JSONObject user) throws Exception {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		for (int i = 0; i < store.messages.length(); i++) {
			JSONObject m = store.messages.getJSONObject(i);
			if (m.getString("toUser").equals(user.getString("id")))
				messages.add(m);
		}
		messages.sort((a, b) -> Long.compare(Long.parseLong(b.optString("id")), Long.parseLong(a.optString("id"))));
		return messages;
	}

	/** The user's messages among the comma-separated ids. */
	private static List<JSONObject> selected(Store store, JSONObject user, String messageIds) throws Exception {
		List<String> ids = Store.ids(messageIds);
		List<JSONObject> messages = inbox(store, user);
		messages.removeIf(m -> !ids.contains(m.optString("id")));
		return messages;
	}
}
