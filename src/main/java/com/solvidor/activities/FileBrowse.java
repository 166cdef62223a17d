package com.solvidor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.solvidor.R;
import com.solvidor.views.IconifiedText;
import com.solvidor.widget.adapters.IconifiedTextListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is a file selection screen. It browses the file system starting
 * at the root directory, allows selection of a file matching the image file
 * extensions, then returns the selected path to the calling activity.
 */

public class FileBrowse extends ListbingoActivity {

	private enum DISPLAYMODE {
		ABSOLUTE, RELATIVE;
	}

	/**
	 * Fixed to RELATIVE, so list entries hold names relative to currentDirectory and clicks
	 * rebuild the full path from them.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;

	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	private File currentDirectory = new File("/");
	private ListView fileBrowseListView;
	private TextView filepath;
	private Button ok;
	private String[] fileFilterArray;
	private String currentFilePath = "";
	File directory;
	ActionBar actionbar;
	/**
	 * Upper bound, in whole megabytes, for a selectable file.
	 */
	private int fileSize;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.file_browser_layout);

		actionbar = getSupportActionBar();
		actionbar.setTitle(getString(R.string.file_browse));
		actionbar.setDisplayHomeAsUpEnabled(true);

		fileBrowseListView = (ListView) findViewById(R.id.file_browse_listview);

		// Default Value
		fileSize = 5; // in MB

		// These endings are matched case-sensitively with endsWith.
		fileFilterArray = getResources().getStringArray(
				R.array.image_file_extensions);

		filepath = (TextView) findViewById(R.id.text_imagepath);

		ok = (Button) findViewById(R.id.okbtn);
		ok.setEnabled(false);

		browseToRoot();
		fileBrowseListView.setSelection(0);

	}

	private void returnBack() {
		String file = filepath.getText().toString();
		Intent data = new Intent();
		data.putExtra("path", file);
		setResult(RESULT_OK, data);
		finish();
	}

	/** This function browses to the root-directory of the file-system. */
	private void browseToRoot() {
		browseTo(new File("/"));
	}

	/** This function browses up one level according to the field: currentDirectory */
	private void upOneLevel() {
		ok.setEnabled(false);
		browseTo(this.currentDirectory.getParentFile());
	}

	/**
	 * This function browses to the directory specified in the method parameter.
	 * 
	 * @param aDirectory
	 */
	private void browseTo(final File aDirectory) {
		ok.setEnabled(false);

		// The path label is updated even when aDirectory is a file. returnBack sends this label,
		// so clicking an image is what records its path.
		if (this.displayMode == DISPLAYMODE.RELATIVE)
			filepath.setText(aDirectory.getAbsolutePath());
		if (aDirectory.isDirectory()) {
			this.currentDirectory = aDirectory;
			try {
				// listFiles returns null for an unreadable directory. The loop in fill then
				// throws, and the browser falls back to root, unless root itself is unreadable.
				fill(aDirectory.listFiles());
			} catch (Exception e) {
				if (aDirectory.getParentFile() != null)
					browseToRoot();
			}
		}
	}

	/**
	 * This function fills the list with the given files and directories. It is
	 * called by browseTo.
	 * 
	 * @param files
	 */
	private void fill(File[] files) {
		this.directoryEntries.clear();

		// Add the "." ==> "current directory"
		this.directoryEntries.add(new IconifiedText(".", "", null));
		// and the ".." ==> upward movement in the file system
		// only if it is not at the root-directory
		if (this.currentDirectory.getParent() != null)
			this.directoryEntries.add(new IconifiedText("..", "one_level_up",
					null));

		// Now add the directories and files
		for (File currentFile : files) {

			String fileSizeName = null;

			if (currentFile.isDirectory()) {
				// Directories get an empty path. currentFilePath is a field, so a non-matching
				// file keeps the value left by the previous entry.
				currentFilePath = "";
			} else {

				String fileName = currentFile.getName();
				fileSizeName = byteConversion(currentFile.length());

				// Check if its endings are on the list of file extension we can
				// handle

				if (checkEndsWithInStringArray(fileName, fileFilterArray)) {
					currentFilePath = filepath.getText().toString() + "/"
							+ currentFile.getName();
				}
			}

			switch (this.displayMode) {
			case ABSOLUTE:
				/*
				 * On absolute Mode, we show the full path to the files
				 */
				this.directoryEntries.add(new IconifiedText(currentFile
						.getPath(), currentFilePath, fileSizeName));
				break;
			case RELATIVE: /* On relative Mode, the current path is cut from the beginning */
				// Cutting the parent's length keeps the leading separator. "/sdcard/a.jpg" in
				// "/sdcard" becomes "/a.jpg", while at root "/" the entry "/sdcard" becomes
				// "sdcard".
				int currentPathStringLenght = this.currentDirectory
						.getAbsolutePath().length();
				// Non-matching files are left out of the list; directories always stay.
				if (checkEndsWithInStringArray(currentFile.getName(),
						fileFilterArray) || (currentFile.isDirectory())) {
					this.directoryEntries.add(new IconifiedText(currentFile
							.getAbsolutePath().substring(
									currentPathStringLenght), currentFilePath,
							fileSizeName));
				}
				break;
			}
		}

		// Order follows IconifiedText's own comparison, so this code does not pin "." and ".." to
		// the top.
		Collections.sort(this.directoryEntries);

		IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
		itla.setListItems(this.directoryEntries);
		this.fileBrowseListView.setAdapter(itla);
		this.fileBrowseListView.setOnItemClickListener(fileBrowseItemClickListener);

	}

	/**
	 * This function checks if the location to check ends with a certain String
	 * out of a list. E.g: you have a list of directories, and you have to
	 * determine if one of these ends with a special directory
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd,
			String[] fileEndings) {

		// The list is consulted only when it has two or more endings. With zero or one, any name
		// that is not an existing directory passes.
		if (fileEndings.length > 1) {
			for (String aEnd : fileEndings) {
				if (checkItsEnd.endsWith(aEnd))
					return true;
			}
			return false;
		} else {
			boolean result = true;
			File file = new File(checkItsEnd);
			if (file.isDirectory())
				result = false;

			return result;
		}

	}

	private AdapterView.OnItemClickListener fileBrowseItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			view.setSelected(true);
			File clickedFile = null;

			String selectedFileString = FileBrowse.this.directoryEntries.get(
					position).mText;

			if (selectedFileString.equals(".")) {
				FileBrowse.this.browseTo(FileBrowse.this.currentDirectory);
			} else if (selectedFileString.equals("..")) {
				ok.setEnabled(false);
				FileBrowse.this.upOneLevel();
			} else {
				switch (FileBrowse.this.displayMode) {
				case ABSOLUTE:
					clickedFile = new File(
							FileBrowse.this.directoryEntries.get(position).mText);
					break;
				case RELATIVE:
					// This joins with "/" even though the entry already starts with one;
					// java.io.File collapses the doubled separator.
					clickedFile = new File(
							FileBrowse.this.currentDirectory
									.getAbsolutePath()
									+ "/"
									+ FileBrowse.this.directoryEntries
											.get(position).mText);
					break;
				}

				if (clickedFile != null) {
					FileBrowse.this.browseTo(clickedFile);
				}

				boolean EndsWithInStringArray = FileBrowse.this
						.checkEndsWithInStringArray(clickedFile.getName(),
								fileFilterArray);

				if (EndsWithInStringArray) {

					Boolean fileSelected = true;

					// Integer division rounds down. For example, 6,291,455 bytes gives 5, so files
					// just under 6 MB pass a limit of 5.
					long fileSizeInMB = clickedFile.length() / (1024 * 1024);
					Boolean lessThanFileSize = fileSizeInMB <= fileSize;

					// A directory whose name matches an extension still fails here, because isFile
					// is false.
					Boolean fileSizeOkay = lessThanFileSize
							&& clickedFile.isFile();
					ok.setEnabled(fileSizeOkay);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							returnBack();
						}
					});
				} else {
					ok.setEnabled(false);
				}
			}

		}
	};

	/**
	 * Method is used to decode the image to reduce high memory consumption
	 * caused by the Bitmap when drawing it in Imageview.
	 * 
	 * @param imagePath
	 * @param required_size
	 * @return
	 */

	public static Bitmap decodeFile(String imagePath, int required_size) {
		Bitmap b = null;
		try {

			File f = new File(imagePath);

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// Find the correct scale value. It should be the power of 2.

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;

			// This sample size is not used by the second decode, which takes the loop's scale. A
			// required_size of 0 throws ArithmeticException here, and it is not caught.
			o.inSampleSize = Math.max(o.outWidth / required_size, o.outHeight
					/ required_size);

			// Halves while both sides stay at or above required_size. For example, 1000x800 with
			// 200 goes to 500x400, then 250x200, giving scale 4.
			while (true) {

				if (width_tmp / 2 < required_size
						|| height_tmp / 2 < required_size){
					break;
				}

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			b = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (IOException e) {
			// a missing or unreadable file yields a null bitmap
		}
		return b;
	}

	/**
	 * Method is to convert the byte value into KB,MB,GB,TB,PB,EB
	 * 
	 * @param bytes
	 * @return
	 */

	public static String byteConversion(long bytes) {
		int unit = 1024;
		// Anything under 1 KB reports "0KB", without the space the other results have.
		if (bytes < unit)
			return "0KB";
		// exp counts whole 1024 steps. 1536 gives 1 and "1.5 KB"; 5,242,880 gives 2 and "5.0 MB".
		// The decimal separator follows the default locale.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = String.valueOf("KMGTPE".charAt(exp - 1));

		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	@Override
	public void onBackPressed() {
		// The flag is true when a parent exists, so Back climbs one level and leaves the screen
		// only at root.
		boolean hasParentDirectory = this.currentDirectory.getParent() != null;
		if (hasParentDirectory) {
			ok.setEnabled(false);
			browseTo(FileBrowse.this.currentDirectory.getParentFile());
		} else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
