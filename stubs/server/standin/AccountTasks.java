// Stand-in for the app's backend (which can't be had here): sign in and out, registration, forgotten details, password reset, the profile form and its saving.
package standin;

import static standin.Store.answer;
import static standin.Store.field;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTasks {

	static void register(StandInServer server) {
		Store store = server.store;
		server.register("login_link", request -> login(store, request));
		server.register("front.signout", request -> signOut(store, request));
		server.register("registration_link", request -> registration(store, request));
		server.register("forgot_login_info", request -> forgotLoginInfo(store, request));
		server.register("reset_password", request -> resetPassword(store, request));
		server.register("edit_profile", request -> editProfile(store, request));
		server.register("save_profile", request -> saveProfile(store, request));
	}

	/** Checks the user's password and gives the user a new token. */
	static JSONObject login(Store store, Request request) throws Exception {
		JSONObject user = Store.find(store.users, "username", request.param("username"));
		if (user == null || !user.getString("password").equals(request.param("password")))
			return answer(false, "Username and password do not match");
		user.put("token", "tok-" + user.getString("id") + "-" + store.newId());
		return answer(true, "Welcome").put("user", new JSONObject().put("token", user.getString("token"))
				.put("useremail", user.getString("email")).put("actualname", user.getString("name"))
				.put("id", user.getString("id")).put("accesslevel", user.getString("accesslevel"))
				.put("image", user.getString("image")));
	}

	static JSONObject signOut(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user != null)
			user.remove("token");
		return answer(true, "Signed out");
	}

	/** A new user who can sign in at once; the username and the e-mail must be free. */
	static JSONObject registration(Store store, Request request) throws Exception {
		String username = request.param("username"), email = request.param("email");
		if (Store.find(store.users, "username", username) != null)
			return answer(false, "The username <b>" + username + "</b> is already in use");
		if (Store.find(store.users, "email", email) != null)
			return answer(false, "The e-mail address is already registered");
		store.users.put(new JSONObject().put("id", store.newId()).put("username", username)
				.put("password", request.param("password")).put("email", email).put("name", request.param("name"))
				.put("phone", "").put("image", "").put("accesslevel", "1").put("countryCode", "").put("regionId", ""));
		return answer(true, "Your account has been created");
	}

	/** "Mails" the username (username=1) or a reset code (password=1) to the user of that e-mail address. */
	static JSONObject forgotLoginInfo(Store store, Request request) throws Exception {
		String email = request.param("useremail");
		JSONObject user = Store.find(store.users, "email", email);
		if (user == null)
			return answer(0, "No account uses that e-mail address");
		if (request.intParam("username", 0) == 1)
			store.outbox.add("To: " + email + "\nYour username: " + user.getString("username"));
		if (request.intParam("password", 0) == 1) {
			user.put("resetCode", "R" + store.newId());
			store.outbox.add("To: " + email + "\nYour password reset code: " + user.getString("resetCode"));
		}
		return answer(1, "The details were sent to your e-mail address");
	}

	/** The "token" here is the mailed reset code; it works once. */
	static JSONObject resetPassword(Store store, Request request) throws Exception {
		JSONObject user = Store.find(store.users, "resetCode", request.param("token"));
		if (user == null)
			return answer(0, "The reset code is not valid");
		user.remove("resetCode");
		user.put("password", request.param("password"));
		return answer(1, "Your password has been changed");
	}

	/** The profile form of the signed-in user: name, e-mail, phone, photo and location. */
	static JSONObject editProfile(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return answer(false, "Please sign in");
		String image = user.getString("image");
		JSONObject country = store.countryOf(user.getString("countryCode"));
		JSONObject region = Store.find(store.locations, "id", user.getString("regionId"));
		JSONArray fields = new JSONArray()
				.put(field("name", "Name", "text", user.getString("name")).put("isRequired", 1))
				.put(field("email", "E-mail", "email", user.getString("email")).put("isRequired", 1))
				.put(field("phone", "Phone", "text", user.getString("phone")))
				.put(field("image", "Photo", "image", image.isEmpty() ? ""
						: new JSONArray().put(new JSONObject().put("originalimage", image).put("cacheimage", image)).toString()))
				.put(field("country", "Country", "country", country == null ? ""
						: country.getString("countryCode") + "#" + country.getString("name")))
				.put(field("region", "Region", "region", region == null ? ""
						: region.getString("id") + "#" + region.getString("name")));
		return new JSONObject().put("fields", fields);
	}

	/** Stores the form's values; a non-empty "image" part becomes the user's photo under a new path. */
	static JSONObject saveProfile(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return answer(false, "Please sign in");
		for (String key : new String[] {"name", "email", "phone"}) {
			if (request.param(key) != null)
				user.put(key, request.param(key));
		}
		if (request.param("listbingo_country_code") != null)
			user.put("countryCode", request.param("listbingo_country_code"));
		if (request.param("listbingo_region_id") != null)
			user.put("regionId", request.param("listbingo_region_id"));
		byte[] image = request.files.get("image");
		if (image != null && image.length > 0)
			user.put("image", "images/users/" + user.getString("id") + "-" + store.newId() + ".png");
		return answer(true, "Your profile has been saved").put("image", user.getString("image"))
				.put("username", user.getString("name"));
	}
}
