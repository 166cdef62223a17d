package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.utils.Category;
import com.solvidor.views.RemovableImageView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

public class EditProfileTest extends StandInTest {

	/** The profile form that the side menu's profile image opens, loaded. */
	static EditProfile openProfile(LocationBrowse home) {
		// The intent is only peeked, so it stays queued on the home screen; the first test later
		// takes it to send the home screen a result.
		menuRow(home, 0).findViewById(R.id.img_ad).performClick();
		EditProfile profile = Robolectric.buildActivity(EditProfile.class,
				shadowOf(home).peekNextStartedActivityForResult().intent).setup().get();
		// The form's rows are built from a server reply, so the image row can be missing right
		// after setup.
		waitFor(() -> fieldRow(profile, "image") != null);
		return profile;
	}

	/** Taps the photo's image slot and this button of its dialog; returns what the button started. */
	static IntentForResult pickPhoto(EditProfile profile, int button) {
		((RemovableImageView) fieldRow(profile, "image").findViewById(R.id.removable_imageview)).getImageView().performClick();
		// The latest dialog offers the photo sources, and the button id picks one, such as camera
		// or SD browse.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return shadowOf(profile).getNextStartedActivityForResult();
	}

	/** The form's location field, once its country spinner (tag 1) lists both countries. */
	private static View locationField(EditProfile profile) {
		View location = profile.findViewById(R.id.layout_dynamic_fields_display).findViewWithTag("location");
		// The tests select positions 1 and 2, which hold the two countries, so more than two
		// entries must be listed before they can be used.
		waitFor(() -> ((IcsSpinner) location.findViewWithTag(1)).getCount() > 2);
		return location;
	}

	@Test
	public void aNewNameAndACameraPhotoAreSavedAndShownInTheSideMenu() throws Exception {
		LocationBrowse home = home("jo", "secret42");
		EditProfile profile = openProfile(home);
		// jo is the store's live user object, so reading it after the save shows what the server
		// wrote.
		JSONObject jo = Store.find(server.store.users, "username", "jo");
		String oldImage = jo.getString("image");
		type(profile, "name", "Jo Renamed");

		// The camera photo is written into this folder, so it must exist first; the two flags
		// record what existed so the finally block removes only what this test created.
		File folder = new File(profile.getString(R.string._sdcard_listbingo_));
		boolean sdcardExisted = folder.getParentFile().exists(), folderExisted = folder.exists();
		folder.mkdirs();
		String photo = null;
		try {
			IntentForResult camera = pickPhoto(profile, R.id.btn_camera);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			// ACTION_IMAGE_CAPTURE returns its picture as a Bitmap in the "data" extra; a blank
			// 40x30 bitmap stands in for it here.
			shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
			// The image slot's tag holds the path of the file the form wrote the camera bitmap to.
			photo = (String) fieldRow(profile, "image").findViewById(R.id.removable_imageview).getTag();
			assertEquals(folder.getPath(), new File(photo).getParent());

			profile.findViewById(R.id.btn_save_profile).performClick();
			waitForToast("Your profile has been saved");
		} finally { // the photo, and the folders if this test made them, go
			if (photo != null)
				new File(photo).delete();
			if (!folderExisted)
				folder.delete();
			if (!sdcardExisted)
				folder.getParentFile().delete();
		}

		assertEquals("Jo Renamed", jo.getString("name"));
		assertNotEquals(oldImage, jo.getString("image"));
		// The app's stored user image must follow the server's new value, not keep the old one.
		assertEquals(jo.getString("image"), home.lbApplication.getUserInfo("userImage"));
		// Answering the still-queued EditProfile request is what makes the home screen refresh its
		// side menu, so the name check below depends on it.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Jo Renamed", text(menuRow(home, 0), R.id.txt_username));
	}

	@Test
	public void aWrongEmailIsRefusedByTheForm() throws Exception {
		EditProfile profile = openProfile(home("jo", "secret42"));
		EditText email = (EditText) fieldRow(profile, "email").findViewById(R.id.txt_input_field);
		// The email field must be set up for email input: the text class combined with the
		// email-address variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
		email.setText("jo@");
		profile.findViewById(R.id.btn_save_profile).performClick();

		assertEquals(View.VISIBLE, fieldRow(profile, "email").findViewById(R.id.img_indicator_input_error).getVisibility());
		// No progress dialog means the form stopped at validation and never started a save
		// request.
		assertFalse(profile.progressDialog.isShowing());
	}

	@Test
	public void aCountryChosenBeforeTheLastOneAnswersIsTheOneWhoseRegionsShow() throws Exception {
		EditProfile profile = openProfile(home("jo", "secret42"));
		View location = locationField(profile);
		IcsSpinner country = (IcsSpinner) location.findViewWithTag(1);
		synchronized (server.store) { // the server answers only after both
			// While the store's lock is held, both selections send their requests before either
			// reply, so country 1's late answer must not replace country 2's regions.
			country.setSelection(1);
			// Idling the main looper runs the spinner's selection listener, which starts the
			// region request for that choice.
			shadowOf(Looper.getMainLooper()).idle();
			country.setSelection(2);
			shadowOf(Looper.getMainLooper()).idle();
		}

		LinearLayout regions = (LinearLayout) location.findViewById(R.id.regions_layout);
		waitFor(() -> regions.getChildCount() == 1 && ((IcsSpinner) regions.getChildAt(0)).getCount() > 1);
		// Position 1 of the region spinner must hold a region of the second country.
		assertEquals("East Coast", ((Category) ((IcsSpinner) regions.getChildAt(0)).getItemAtPosition(1)).name);
		// A stale or overlapping reply must not surface as a page-load error either.
		assertFalse(ShadowToast.showedToast(profile.getString(R.string.error_loading_page)));
	}

	@Test
	public void aRegionChosenInTheLocationFieldIsSaved() throws Exception {
		EditProfile profile = openProfile(home("jo", "secret42"));
		View location = locationField(profile);
		IcsSpinner country = (IcsSpinner) location.findViewWithTag(1);
		country.setSelection(1);
		LinearLayout regions = (LinearLayout) location.findViewById(R.id.regions_layout);
		// More than two entries are needed so that position 2 exists for the selection below.
		waitFor(() -> regions.getChildCount() == 1 && ((IcsSpinner) regions.getChildAt(0)).getCount() > 2);
		((IcsSpinner) regions.getChildAt(0)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		profile.findViewById(R.id.btn_save_profile).performClick();
		waitForToast("Your profile has been saved");

		// The region at position 2 is saved to the server as regionId "102".
		assertEquals("102", Store.find(server.store.users, "username", "jo").getString("regionId"));
	}
}
