package com.solvidor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.activities.FileBrowse;

import java.lang.ref.WeakReference;

/** Widget that handles the fileIcon and fileName textviews of a File. */
public class IconifiedTextView extends LinearLayout {

	/** The TextView that contains the name of the file */
	private TextView mFileText;
	/** The TextView that contains the file size */
	private TextView mFileSize;
	/** The ImageView that contains the fileIcon */
	private ImageView mFileIcon;
	/** AsyncTask that generate thumbnail for the image */
	private AsyncTask<String, Void, Bitmap> mLoadImageAsyncTask;

	private Context context;

	/** Constructor */
	public IconifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/** Initialise views */
	private void findViews() {
		this.mFileIcon = (ImageView) findViewById(R.id.fileIcon);
		this.mFileText = (TextView) findViewById(R.id.fileText);
		this.mFileSize = (TextView) findViewById(R.id.fileSize);
	}

	/*
	 * Shows the name, size and icon of the file described by
	 * aIconifiedText.
	 */
	public void setImage(IconifiedText aIconifiedText) {
		// Views are looked up on every call, so the inflated layout must contain fileIcon,
		// fileText and fileSize.
		findViews();

		if (aIconifiedText.fileSize != null) {
			// If size text view is disabled, enable it.
			if (mFileSize.getVisibility() == View.GONE) {
				mFileSize.setVisibility(View.VISIBLE);
			}

			this.mFileSize.setText(aIconifiedText.fileSize); // Set file size
		} else {
			// If no file size is associated, hide the text view
			this.mFileSize.setVisibility(View.GONE);
		}

		this.mFileText.setText(aIconifiedText.mText); // Set file name

		if (mLoadImageAsyncTask != null) {
			mLoadImageAsyncTask.cancel(true); // Cancel previous task if needed
		}

		// Directory entries get a folder icon instead of a thumbnail
		if (aIconifiedText.mCurrentFilePath.equals("")) {
			mFileIcon.setScaleType(ImageView.ScaleType.CENTER);
			mFileIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.ic_folder));
		} else if (aIconifiedText.mCurrentFilePath.equals("one_level_up")) {
			// The "one_level_up" path marks the entry leading to the parent directory.
			mFileIcon.setScaleType(ImageView.ScaleType.CENTER);
			mFileIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.ic_one_level_up));
		}

		// Otherwise load a thumbnail of the file, unless one is already
		// loading for the same path
		else if (cancelPotentialDownload(aIconifiedText.mCurrentFilePath,
				mFileIcon)) {
			// Now new task can be run to generate the thumbnail
			LoadImageAsyncTask task = new LoadImageAsyncTask(mFileIcon);
			// The placeholder holds a reference to its task, so later calls and the task itself
			// can tell which task owns this view.
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
			mFileIcon.setScaleType(ImageView.ScaleType.FIT_XY);
			mFileIcon.setImageDrawable(downloadedDrawable);
			// The task starts only after its placeholder is on the view, so the ownership check in
			// onPostExecute can match.
			task.execute(aIconifiedText.mCurrentFilePath);

		}

	}

	/**
	 * Returns true if the current download has been canceled or if there was no
	 * download in progress on this image view. Returns false if the download in
	 * progress deals with the same url. The download is not stopped in that
	 * case.
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		LoadImageAsyncTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.filePath;
			// filePath is set only in doInBackground, so a task that has not started yet has a
			// null path and is cancelled.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active download task (if any) associated
	 *         with this imageView. null if there is no such task.
	 */
	private static LoadImageAsyncTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Loads a thumbnail of a file in the background
	 */
	public class LoadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
		private String filePath;
		/**
		 * This is a weak reference so that a pending task does not keep the view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		/** Constructor */
		public LoadImageAsyncTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... mUrl) {
			filePath = mUrl[0];
			return FileBrowse.decodeFile(filePath, 60);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Bitmap iBitmap) {
			super.onPostExecute(iBitmap);
			if (isCancelled()) {
				iBitmap = null;
			}

			/* Once complete, see if ImageView is still around and set bitmap. */
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				LoadImageAsyncTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

				// Only the task still attached through the view's drawable sets the bitmap, so a
				// reused row never shows an older file's thumbnail. A collected view yields null
				// here and is skipped.
				if (this == bitmapDownloaderTask) {
					imageView.setImageBitmap(iBitmap);
				}
			}
		}

	}

	/** Set the text */
	public void setText(String aText) {
		// mFileText is found only in setImage, so setText before any setImage call throws a
		// NullPointerException.
		mFileText.setText(aText);
	}

	/**
	 * A plain white placeholder that identifies, through a weak reference, the task loading this
	 * view's thumbnail.
	 */
	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<LoadImageAsyncTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(LoadImageAsyncTask bitmapDownloaderTask) {
			super(Color.WHITE);
			bitmapDownloaderTaskReference = new WeakReference<LoadImageAsyncTask>(
					bitmapDownloaderTask);
		}

		public LoadImageAsyncTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
}
