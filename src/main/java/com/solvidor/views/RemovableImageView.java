/*
 * Builds a FrameLayout from two ImageViews: a fixed-size square image and a delete icon pinned to
 * the top right, which stays hidden until an image is set. setImageBitmap fills the slot and shows
 * the icon. deleteImageClicked first switches the icon to its armed drawable and on the next call
 * clears the slot. resetDeleteConfirmation returns an armed icon to its unarmed drawable. Callers
 * learn the slot's state from its tags and from getImageBitmap, which holds only bitmaps passed to
 * setImageBitmap.
 */
package com.solvidor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvidor.R;

/**
 * One image slot of an image field: the image, with a delete icon in its top right corner. The
 * slot's tag is null while it is empty, "" for an existing server image and the file path for a
 * newly picked image; the image's tag holds an existing image's URL. Deleting takes two taps on
 * the delete icon: the first arms it (ic_remove_image_confirm), the second empties the slot.
 */
public class RemovableImageView extends FrameLayout {
	private ImageView imageView;
	private ImageView imgDelete;
	private Bitmap imageBitmap;

	public RemovableImageView(Context context) {
		this(context, null);
	}

	public RemovableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts 72 dp and 5 dp to pixels, truncated; at density 1.5 the image is 108 px square
		// with 7 px margins, because 7.5 truncates to 7.
		int size = (int) (72 * context.getResources().getDisplayMetrics().density);
		int margin = (int) (5 * context.getResources().getDisplayMetrics().density);

		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundColor(0xFFE0E0E0);
		// ic_menu_add is the placeholder an empty slot shows; deleting restores it.
		imageView.setImageResource(android.R.drawable.ic_menu_add);
		LayoutParams imageParams = new LayoutParams(size, size);
		imageParams.setMargins(margin, margin, margin, margin);
		addView(imageView, imageParams);

		imgDelete = new ImageView(context);
		imgDelete.setImageResource(R.drawable.ic_remove_image);
		// Stays hidden until setImageBitmap shows it, so an empty slot offers no delete.
		imgDelete.setVisibility(View.GONE);
		addView(imgDelete, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * Returns the delete icon view itself.
	 */
	public ImageView getImgDeleteTag() {
		return imgDelete;
	}

	/**
	 * Shows a newly picked image and marks the slot with its path. The slot no longer shows the
	 * earlier server image, so that image's URL is dropped.
	 */
	public void setImageBitmap(Bitmap bitmap, String path) {
		imageBitmap = bitmap;
		imageView.setImageBitmap(bitmap);
		imageView.setTag(null);
		setTag(path);
		// A new image always starts with an unarmed icon, so a first tap made on an earlier image
		// does not carry over.
		resetDeleteConfirmation();
		imgDelete.setVisibility(View.VISIBLE);
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	/**
	 * The first tap arms the delete icon; a tap on the armed icon empties the slot (its tag
	 * becomes null). The image's URL tag stays, so a removed server image can be reported.
	 */
	public void deleteImageClicked() {
		// The armed state is not kept in a field. It is read back by comparing the shown bitmap
		// with the ic_remove_image bitmap by reference, not by content.
		Bitmap unarmed = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_remove_image)).getBitmap();
		if (((BitmapDrawable) imgDelete.getDrawable()).getBitmap() == unarmed) {
			imgDelete.setImageResource(R.drawable.ic_remove_image_confirm);
		} else {
			// The second tap clears the bitmap, restores the placeholder and sets the slot's tag
			// to null, which marks the slot empty.
			imageBitmap = null;
			imageView.setImageResource(android.R.drawable.ic_menu_add);
			setTag(null);
			// Disarms and hides the icon, so the next image starts from the unarmed state.
			resetDeleteConfirmation();
			imgDelete.setVisibility(View.GONE);
		}
	}

	public void resetDeleteConfirmation() {
		imgDelete.setImageResource(R.drawable.ic_remove_image);
	}
}
