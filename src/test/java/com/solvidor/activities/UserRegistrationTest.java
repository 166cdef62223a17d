/*
 * Drives the registration screen end to end. openForm reaches it from a guest's home screen
 * through the header row's Register button, register fills the six boxes in BOXES order and
 * submits, and error reads the error text of one box. The tests cover a sign-up followed by a
 * login, refusals made on the device that never start a request, and a refusal from the server for
 * a username already stored. openForm runs first in each test because it sets home, which the
 * login test reuses.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

public class UserRegistrationTest extends StandInTest {
	/**
	 * Order matters: register writes values[i] into BOXES[i], so callers pass the name, the
	 * username, the password, its confirmation, the email and its confirmation.
	 */
	private static final int[] BOXES = {R.id.txt_name, R.id.txt_username, R.id.txt_password, R.id.txt_confirm_password,
			R.id.txt_email_address, R.id.txt_confirm_email_address};

	private LocationBrowse home;

	/** The form that the header's Register button opens. */
	private UserRegistration openForm() {
		home = home(null, null);
		// With no one signed in, menu row 0 is the header. The row itself is clicked before the
		// Register button found inside that same row.
		menuRow(home, 0).performClick();
		menuRow(home, 0).findViewById(R.id.btn_menu_register).performClick();
		// Robolectric records started activities without launching them, so the Intent the home
		// screen started is turned into a running UserRegistration here.
		return Robolectric.buildActivity(UserRegistration.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/**
	 * values needs at least BOXES.length entries. With fewer, the loop throws
	 * ArrayIndexOutOfBoundsException before Register is clicked.
	 */
	private static void register(UserRegistration form, String... values) {
		for (int i = 0; i < BOXES.length; i++)
			((EditText) form.findViewById(BOXES[i])).setText(values[i]);
		form.findViewById(R.id.btn_register).performClick();
	}

	private static String error(UserRegistration form, int box) {
		CharSequence error = ((TextView) form.findViewById(box)).getError();
		// Gives null when the box shows no error, so assertNull can check that a box was accepted.
		return error == null ? null : error.toString();
	}

	@Test
	public void aNewUserRegistersAndLogsIn() {
		UserRegistration form = openForm();
		register(form, "Kim New", "kim", "pass1", "pass1", "kim@example.com", "kim@example.com");
		waitFor(form::isFinishing);
		assertEquals("Your account has been created", ShadowToast.getTextOfLatestToast());

		logIn(home, "kim", "pass1");
		assertTrue(home.lbApplication.isUserLoggedIn());
		assertEquals("Kim New", text(menuRow(home, 0), R.id.txt_username));
		// No photo yet: the way into Edit Profile shows a placeholder.
		assertNotNull(menuRow(home, 0).findViewById(R.id.img_ad).getBackground());
	}

	@Test
	public void theFormRefusesAWrongEmailAndADifferentSecondPassword() {
		UserRegistration form = openForm();
		((EditText) form.findViewById(R.id.txt_email_address)).setText("kim@");
		assertEquals(form.getString(R.string.enter_a_valid_email_address), error(form, R.id.txt_email_address));

		// The mismatched confirmation and the invalid email together must block the submit: no
		// progress dialog is shown and the form stays open.
		register(form, "Kim New", "kim", "pass1", "pass2", "kim@", "kim@");
		assertEquals(form.getString(R.string.passwords_do_not_match), error(form, R.id.txt_confirm_password));
		assertEquals(form.getString(R.string.enter_a_valid_email_address), error(form, R.id.txt_confirm_email_address));
		// Only the confirmation box is flagged; the first password box carries no error.
		assertNull(error(form, R.id.txt_password));
		assertFalse(form.progressDialog.isShowing());
		assertFalse(form.isFinishing());
	}

	@Test
	public void aTakenUsernameShowsTheServersMessageAndKeepsTheForm() {
		UserRegistration form = openForm();
		register(form, "Jo Again", "jo", "pass1", "pass1", "jo2@example.com", "jo2@example.com");
		// On failure the form stays open, so the end of the request is detected by the progress
		// dialog closing rather than by isFinishing.
		waitFor(() -> !form.progressDialog.isShowing());

		assertEquals("The username jo is already in use", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// No user with the new email was stored, so the refused registration left the store
		// unchanged.
		assertNull(Store.find(server.store.users, "email", "jo2@example.com"));
	}
}
