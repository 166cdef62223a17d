/*
 * Tests the file browser on a temporary folder that is rebuilt before each test. browseToPhotos
 * opens FileBrowse and walks from the filesystem root, tapping one path segment at a time. tap
 * finds entries by their shown text, which has a leading slash below the root. One test returns
 * the browser's result to the profile form opened through EditProfileTest's helpers. The other
 * checks which entries are listed and when OK is enabled.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.views.IconifiedText;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.ConfigTasks;

public class FileBrowseTest extends StandInTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();
	private File photos;
	private FileBrowse browser;

	/** A folder with a small image, an image over the 5 MB limit, a text file and a sub-folder. */
	@Before
	public void makePhotos() throws Exception {
		photos = temporary.newFolder("photos");
		// small.png is a real 8x8 PNG, so it loads as an image.
		Files.write(new File(photos, "small.png").toPath(), ConfigTasks.png(8, 8, 0x3366CC));
		try (RandomAccessFile big = new RandomAccessFile(new File(photos, "big.jpg"), "rw")) {
			// 7 << 20 is 7,340,032 bytes, 7 MB, over the 5 MB limit; setLength gives the file that
			// size without writing content.
			big.setLength(7 << 20);
		}
		// A non-image file, used to check that only images and folders are listed.
		new File(photos, "notes.txt").createNewFile();
		new File(photos, "sub").mkdir();
	}

	private ListView list() {
		return (ListView) browser.findViewById(R.id.file_browse_listview);
	}

	private List<String> entries() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++)
			names.add(((IconifiedText) list().getItemAtPosition(i)).mText);
		return names;
	}

	/** Taps the entry of this name, as the list shows it at root ("tmp") or below ("/tmp"). */
	private void tap(String name) {
		// Tries the bare name first, then with a slash: "small.png" is absent below the root, so
		// "/small.png" is found.
		int i = entries().indexOf(name) >= 0 ? entries().indexOf(name) : entries().indexOf("/" + name);
		if (i < 0)
			fail("no entry " + name + " in " + entries());
		// A row view from the adapter is built and passed, and the position doubles as the id.
		list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
	}

	/** Opens the browser with this intent and walks from the root to the photos folder. */
	private void browseToPhotos(Intent intent) {
		browser = Robolectric.buildActivity(FileBrowse.class, intent).setup().get();
		// substring(1) drops the leading slash so split yields no empty first segment:
		// "/tmp/junit1/photos" gives tmp, junit1, photos.
		for (String name : photos.getAbsolutePath().substring(1).split("/"))
			tap(name);
	}

	@Test
	public void anImageChosenInAFolderFillsTheProfilesPhoto() {
		EditProfile profile = EditProfileTest.openProfile(home("jo", "secret42"));
		IntentForResult browse = EditProfileTest.pickPhoto(profile, R.id.btn_browse_sd);
		browseToPhotos(browse.intent);
		tap("small.png");
		browser.findViewById(R.id.okbtn).performClick();

		assertTrue(browser.isFinishing());
		// Hands the browser's result code and intent to the profile, as the framework would on
		// finish.
		shadowOf(profile).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals(new File(photos, "small.png").getPath(),
				fieldRow(profile, "image").findViewById(R.id.removable_imageview).getTag());
	}

	@Test
	public void onlyImagesAndFoldersAreListedAndABigImageIsRefused() {
		browseToPhotos(new Intent());
		// "." and ".." come first, then the images and the sub-folder; notes.txt is filtered out.
		assertEquals(Arrays.asList(".", "..", "/big.jpg", "/small.png", "/sub"), entries());

		tap("small.png");
		assertTrue(browser.findViewById(R.id.okbtn).isEnabled());
		tap("big.jpg");
		assertFalse(browser.findViewById(R.id.okbtn).isEnabled());

		// Back goes up one folder, to the parent listing photos, rather than closing the browser.
		browser.onBackPressed();
		assertTrue(entries().contains("/photos"));
		assertFalse(browser.isFinishing());
	}
}
