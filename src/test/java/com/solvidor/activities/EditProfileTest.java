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
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.utils.Field;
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

	/** The home screen after the launcher, with Jo signed in. */
	static LocationBrowse homeOfJo() {
		configure();
		LocationBrowse home = Robolectric.buildActivity(LocationBrowse.class).setup().get();
		logIn(home, "jo", "secret42");
		return home;
	}

	/** The profile form that the side menu's profile image opens, loaded. */
	static EditProfile openProfile(LocationBrowse home) {
		menuRow(home, 0).findViewById(R.id.img_ad).performClick();
		EditProfile profile = Robolectric.buildActivity(EditProfile.class,
				shadowOf(home).peekNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> fieldRow(profile, "image") != null);
		return profile;
	}

	/** Taps the photo's image slot and this button of its dialog; returns what the button started. */
	static IntentForResult pickPhoto(EditProfile profile, int button) {
		((RemovableImageView) fieldRow(profile, "image").findViewById(R.id.removable_imageview)).getImageView().performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return shadowOf(profile).getNextStartedActivityForResult();
	}

	/** The form row of a field, or null. */
	static View fieldRow(Activity form, String id) {
		LinearLayout fields = (LinearLayout) form.findViewById(R.id.layout_dynamic_fields_display);
		for (int i = 0; i < fields.getChildCount(); i++) {
			Object tag = fields.getChildAt(i).getTag();
			if (tag instanceof Field && ((Field) tag).fieldId.equals(id))
				return fields.getChildAt(i);
		}
		return null;
	}

	private static void type(Activity form, String id, String text) {
		((EditText) fieldRow(form, id).findViewById(R.id.txt_input_field)).setText(text);
	}

	@Test
	public void aNewNameAndACameraPhotoAreSavedAndShownInTheSideMenu() throws Exception {
		LocationBrowse home = homeOfJo();
		EditProfile profile = openProfile(home);
		JSONObject jo = Store.find(server.store.users, "username", "jo");
		String oldImage = jo.getString("image");
		type(profile, "name", "Jo Renamed");

		File folder = new File(profile.getString(R.string._sdcard_listbingo_));
		folder.mkdirs();
		IntentForResult camera = pickPhoto(profile, R.id.btn_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		String photo = (String) fieldRow(profile, "image").findViewById(R.id.removable_imageview).getTag();
		assertEquals(folder.getPath(), new File(photo).getParent());

		profile.findViewById(R.id.btn_save_profile).performClick();
		waitFor(() -> "Your profile has been saved".equals(ShadowToast.getTextOfLatestToast()));
		new File(photo).delete();
		folder.delete();
		folder.getParentFile().delete();

		assertEquals("Jo Renamed", jo.getString("name"));
		assertNotEquals(oldImage, jo.getString("image"));
		assertEquals(jo.getString("image"), home.lbApplication.getUserInfo("userImage"));
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Jo Renamed", ((TextView) menuRow(home, 0).findViewById(R.id.txt_username)).getText().toString());
	}

	@Test
	public void aWrongEmailIsRefusedByTheForm() throws Exception {
		EditProfile profile = openProfile(homeOfJo());
		type(profile, "email", "jo@");
		profile.findViewById(R.id.btn_save_profile).performClick();

		assertEquals(View.VISIBLE, fieldRow(profile, "email").findViewById(R.id.img_indicator_input_error).getVisibility());
		assertFalse(profile.progressDialog.isShowing());
		assertEquals("jo@example.com", Store.find(server.store.users, "username", "jo").getString("email"));
	}

	@Test
	public void aRegionChosenInTheLocationFieldIsSaved() throws Exception {
		EditProfile profile = openProfile(homeOfJo());
		View location = profile.findViewById(R.id.layout_dynamic_fields_display).findViewWithTag("location");
		IcsSpinner country = (IcsSpinner) location.findViewWithTag(1);
		waitFor(() -> country.getCount() > 1);
		country.setSelection(1);
		LinearLayout regions = (LinearLayout) location.findViewById(R.id.regions_layout);
		waitFor(() -> regions.getChildCount() == 1 && ((IcsSpinner) regions.getChildAt(0)).getCount() > 2);
		((IcsSpinner) regions.getChildAt(0)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		profile.findViewById(R.id.btn_save_profile).performClick();
		waitFor(() -> "Your profile has been saved".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("102", Store.find(server.store.users, "username", "jo").getString("regionId"));
	}
}
