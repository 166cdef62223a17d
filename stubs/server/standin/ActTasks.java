// Stand-in for the app's backend (which can't be had here): acting on an ad — flag it, keep it in a wishlist, message its seller, its comments page.
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ActTasks {

	static void register(StandInServer server) {
		Store store = server.store;
		server.register("flag_this_ad", request -> flag(store, request));
		server.register("wishlist", request -> wishlist(store, request));
		server.register("write_message", request -> writeMessage(store, request));
		server.register("smcomment", request -> smComment(store, request));
	}

	/** flag_this_ad {adid, flag_name, email, comment, user_id}: stored in store.flags; the app reads "error" and "message". */
	static JSONObject flag(Store store, Request request) throws Exception {
		JSONObject ad = Store.find(store.ads, "id", request.param("adid"));
		if (ad == null)
			return new JSONObject().put("error", true).put("message", "No such ad");
		store.flags.put(new JSONObject().put("id", store.newId()).put("adId", ad.getString("id"))
				.put("flagName", request.param("flag_name")).put("email", request.param("email"))
				.put("comment", request.param("comment")).put("userId", request.intParam("user_id", 0) + ""));
		return new JSONObject().put("error", false).put("message", "Thank you, the ad has been reported");
	}

	/**
	 * wishlist {token, adId, work}: work=save adds the ad to the user's wishlist (store.wishlist rows {userId, adId}) and
	 * answers "error" and "message" (read by the detail's flag callback); work=remove is WishTasks.removeFromWishlist.
	 */
	static JSONObject wishlist(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", false).put("error", true).put("message", "Please log in");
		String work = request.param("work");
		if ("save".equals(work))
			return saveToWishlist(store, user.getString("id"), request.param("adId"));
		if ("remove".equals(work))
			return WishTasks.removeFromWishlist(store, user.getString("id"), request.param("adId"));
		return new JSONObject().put("status", false).put("error", true).put("message", "Unknown work");
	}

	private static JSONObject saveToWishlist(Store store, String userId, String adId) throws Exception {
		if (Store.find(store.ads, "id", adId) == null)
			return new JSONObject().put("error", true).put("message", "No such ad");
		for (int i = 0; i < store.wishlist.length(); i++) {
			JSONObject row = store.wishlist.getJSONObject(i);
			if (row.getString("userId").equals(userId) && row.getString("adId").equals(adId))
				return new JSONObject().put("error", true).put("message", "The ad is already in your wishlist");
		}
		store.wishlist.put(new JSONObject().put("userId", userId).put("adId", adId));
		return new JSONObject().put("error", false).put("message", "Added to your wishlist");
	}

	/**
	 * write_message {adid, subject, message, to_user, from_user | contact_name, contact_email}: stored in
	 * store.messages for the seller as {id, toUser, fromUser ("0" for a guest), adId, title, message, from, email,
	 * received, status "0" (unread)}; title, message, from, received and status are view_message's item keys.
	 */
	static JSONObject writeMessage(Store store, Request request) throws Exception {
		JSONObject ad = Store.find(store.ads, "id", request.param("adid"));
		if (ad == null || !ad.getString("userId").equals(request.param("to_user")))
			return new JSONObject().put("status", "0").put("message", "No such ad or seller");
		JSONObject sender = Store.find(store.users, "id", request.param("from_user"));
		String from = sender != null ? sender.getString("name") : request.param("contact_name");
		String email = sender != null ? sender.getString("email") : request.param("contact_email");
		store.messages.put(new JSONObject().put("id", store.newId()).put("toUser", ad.getString("userId"))
				.put("fromUser", sender != null ? sender.getString("id") : "0").put("adId", ad.getString("id"))
				.put("title", request.param("subject")).put("message", request.param("message")).put("from", from)
				.put("email", email).put("received", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
				.put("status", "0"));
		return new JSONObject().put("status", "1").put("message", "Your message has been sent");
	}

	/** smcomment (a WebView's GET, adId and the encoded adLink in the query): a plain comments page for the ad. */
	static Object smComment(Store store, Request request) throws Exception {
		JSONObject ad = Store.find(store.ads, "id", request.param("adId"));
		if (ad == null)
			return null;
		return "<html><body><h1>Comments</h1><p>" + ad.getString("title") + "</p><p>" + ad.getString("adlink")
				+ "</p><p>No comments yet.</p></body></html>";
	}
}
