/*
 * Drives the sign-in form in the header row of LocationBrowse's side menu, along with the dialogs
 * it opens: sign-in, log-out, forgotten password and reset. Results are checked on both sides, in
 * lbApplication's login state and menu rows and in server.store's users and outbox. fillDialog
 * opens a header link's dialog, fills its boxes and submits it, then returns the dialog so tests
 * can check whether it closed.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvidor.R;
import com.solvidor.StandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

public class SideMenuLoginTest extends StandInTest {

	/** Opens a link of the header's sign-in form and fills its dialog, the last value into the last box. */
	private static Dialog fillDialog(LocationBrowse home, int link, int[] boxes, String... values) {
		View header = menuRow(home, 0);
		// Tapping the header row opens its sign-in form, where the links are.
		header.performClick();
		header.findViewById(link).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// values are paired with boxes by index, so there must be at least as many values as
		// boxes.
		for (int i = 0; i < boxes.length; i++)
			((EditText) dialog.findViewById(boxes[i])).setText(values[i]);
		dialog.findViewById(R.id.btn_submit).performClick();
		return dialog;
	}

	@Test
	public void logInShowsTheProfileAndTheRowsOfAUser() {
		LocationBrowse home = home(null, null);
		logIn(home, "jo", "secret42");

		assertTrue(home.lbApplication.isUserLoggedIn());
		assertEquals("Jo Seller", text(menuRow(home, 0), R.id.txt_username));
		assertEquals("jo@example.com", text(menuRow(home, 0), R.id.txt_email));
		int last = ((ListView) home.findViewById(R.id.sideMenuList)).getCount() - 1;
		// For a signed-in user, the last menu row is Log out.
		assertEquals(home.getString(R.string.log_out), text(menuRow(home, last), R.id.txt_menu_name));
		// The app keeps the same token that the server stored for jo.
		assertEquals(Store.find(server.store.users, "username", "jo").optString("token"),
				home.lbApplication.getUserInfo("token"));
	}

	@Test
	public void aSignInSentAgainBeforeTheFirstAnswersIsTheOneThatCounts() {
		LocationBrowse home = home(null, null);
		View header = menuRow(home, 0);
		header.performClick();
		((EditText) header.findViewById(R.id.txt_menu_user_name)).setText("jo");
		synchronized (server.store) { // the server answers only after both taps
			((EditText) header.findViewById(R.id.txt_menu_password)).setText("secret43");
			header.findViewById(R.id.btn_menu_signin).performClick();
			((EditText) header.findViewById(R.id.txt_menu_password)).setText("secret42");
			header.findViewById(R.id.btn_menu_signin).performClick();
		}

		waitFor(() -> home.lbApplication.isUserLoggedIn());
		// The profile shown is jo's, even though the first attempt's wrong password was also
		// answered.
		assertEquals("Jo Seller", text(menuRow(home, 0), R.id.txt_username));
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		LocationBrowse home = home(null, null);
		logIn(home, "jo", "secret43");

		assertEquals("Username and password do not match", ShadowToast.getTextOfLatestToast());
		assertFalse(home.lbApplication.isUserLoggedIn());
		// The header still offers Log in.
		assertEquals(home.getString(R.string.log_in), text(menuRow(home, 0), R.id.txt_menu_name));
	}

	@Test
	public void logOutBringsBackTheMenuOfAGuest() {
		LocationBrowse home = home("jo", "secret42");
		tapMenu(home, "logout");
		waitFor(() -> !home.lbApplication.isUserLoggedIn());

		assertEquals(home.getString(R.string.log_in), text(menuRow(home, 0), R.id.txt_menu_name));
		// Logging out removes jo's token on the server.
		assertFalse(Store.find(server.store.users, "username", "jo").has("token"));
	}

	@Test
	public void aForgottenPasswordIsResetWithTheMailedCode() {
		LocationBrowse home = home(null, null);
		fillDialog(home, R.id.txt_menu_forgot_password, new int[] {R.id.txt_email_address}, "jo@example.com");
		// The forgot-password request puts a mail into the store's outbox.
		waitFor(() -> server.store.outbox.size() == 1);
		String mail = server.store.outbox.get(0);
		// The code is the mail's last word; for example, a mail ending "code ABC" gives "ABC".
		String code = mail.substring(mail.lastIndexOf(' ') + 1);

		Dialog reset = fillDialog(home, R.id.txt_menu_reset_password, new int[] {R.id.txt_password_token,
				R.id.txt_new_password, R.id.txt_confirm_password}, code, "fresh1", "fresh1");
		waitForToast("Your password has been changed");
		// The reset dialog closes on success.
		assertFalse(reset.isShowing());

		// The new password now signs in.
		logIn(home, "jo", "fresh1");
		assertTrue(home.lbApplication.isUserLoggedIn());
	}

	@Test
	public void aWrongResetCodeKeepsTheDialogAndThePassword() throws Exception {
		LocationBrowse home = home(null, null);
		Dialog reset = fillDialog(home, R.id.txt_menu_reset_password, new int[] {R.id.txt_password_token,
				R.id.txt_new_password, R.id.txt_confirm_password}, "R999", "fresh1", "fresh1");
		waitForToast("The reset code is not valid");

		// The dialog stays open after a rejected code, and the store keeps the old password.
		assertTrue(reset.isShowing());
		JSONObject jo = Store.find(server.store.users, "username", "jo");
		assertEquals("secret42", jo.getString("password"));
	}

	@Test
	public void theResetFormRefusesADifferentSecondPassword() {
		LocationBrowse home = home(null, null);
		Dialog reset = fillDialog(home, R.id.txt_menu_reset_password, new int[] {R.id.txt_password_token,
				R.id.txt_new_password, R.id.txt_confirm_password}, "R999", "fresh1", "fresh2");

		// The mismatch is shown as the confirm box's error without any request being sent, since
		// the progress dialog is not showing.
		assertEquals(home.getString(R.string.passwords_do_not_match),
				((EditText) reset.findViewById(R.id.txt_confirm_password)).getError().toString());
		assertFalse(home.progressDialog.isShowing());
	}
}
