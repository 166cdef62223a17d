/*
 * Builds Android form-field views at runtime from Field descriptors, choosing a layout by the
 * field's type string: radio groups, check boxes, spinners, text inputs, image pickers, price
 * inputs and date pickers. Each builder inflates a layout, sets the title (with an asterisk for
 * required fields), applies the field's default value, wires ok/error indicator icons and tags the
 * returned view with its Field. The image builder shares state with later calls through
 * imagesLayout, clickedImageView, addImageDialog and numOfImagesPerPost. The hosting Activity must
 * forward its onActivityResult here so a picked or captured image lands in the slot that was
 * tapped. Several listeners change indicators only once the caller has set isFormFieldLoaded, and
 * toolTip holds whichever error tooltip was created or shown last.
 */
package com.solvidor.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.androidquery.AQuery;
import com.solvidor.R;
import com.solvidor.activities.FileBrowse;
import com.solvidor.data.DataHolder;
import com.solvidor.lbvalidators.LbTextValidator;
import com.solvidor.utils.Field;
import com.solvidor.utils.FieldOption;
import com.solvidor.utils.ImageInfo;
import com.solvidor.widget.CustomDatePickerDialog;
import com.solvidor.widget.ToolTipPopUp;
import com.solvidor.widget.adapters.CustomSpinnerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeUiFields {

	private LayoutInflater mInflater;
	private LinearLayout.LayoutParams paramsBasic;
	private Context context;
	/**
	 * Set by the caller once the form is built. While false, the price and spinner listeners leave
	 * the indicators alone and addNewImageField does not scroll, so building the form with default
	 * values shows no early errors.
	 */
	public boolean isFormFieldLoaded = false;
	/**
	 * When false, builders skip the asterisk and the required-field validation wiring; the price
	 * field ignores this flag and always marks itself required.
	 */
	private boolean checkRequired;
	private float screenDensity;
	/**
	 * 5 dp and 20 dp in pixels, truncated toward zero; for example a density of 1.5 gives 7 and
	 * 30.
	 */
	private int intToDpi_5;
	private int intToDpi_20;
	/**
	 * textView and title are scratch fields that every builder overwrites, so they only hold
	 * meaning during a single builder call.
	 */
	private TextView textView;
	private String title;
	/**
	 * Created lazily on the first image-slot tap, then reused by every slot of every image field.
	 */
	private Dialog addImageDialog;
	/**
	 * The slot row of the most recently built image field. initPostFormImageData and
	 * checkImageFieldRequired work on this row, and its tag holds the ImageInfo list parsed from
	 * the default value.
	 */
	private LinearLayout imagesLayout;
	/**
	 * The slot that opened the chooser dialog. onActivityResult fills it and then resets it to
	 * null, and the set-as-primary button moves it.
	 */
	private RemovableImageView clickedImageView;
	private RadioGroup radioGroup;
	/**
	 * Replaced whenever an error icon is tapped, so it refers to the most recently created or
	 * shown tooltip.
	 */
	public ToolTipPopUp toolTip;
	private ToolTipPopUp priceErrorToolTip;
	private RemovableImageView removableImageView;
	private ImageView imageView;
	/**
	 * Maximum number of image slots. It starts at 1 and initPostFormImageData replaces it.
	 * addNewImageField adds slots only when this is above 1, and getImageView builds nothing when
	 * it is 0 or less.
	 */
	private int numOfImagesPerPost;
	private AQuery aq;
	CustomDatePickerDialog datePickerDialog;

	/**
	 * The context is cast to Activity when the image chooser starts camera or browse activities,
	 * so forms with image fields need an Activity here.
	 */
	public RuntimeUiFields(Context context, boolean checkRequired) {
		this.context = context;
		this.checkRequired = checkRequired;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Density is read once, so the dp-to-pixel values below are fixed for this instance's
		// lifetime.
		screenDensity = context.getResources().getDisplayMetrics().density;
		intToDpi_5 = (int) (5 * screenDensity);
		intToDpi_20 = (int) (20 * screenDensity);
		numOfImagesPerPost = 1;
		aq = new AQuery(context);
	}

	/**
	 * Returns a new params object on each call, so a margin set on one field's view does not carry
	 * over to another.
	 */
	public LinearLayout.LayoutParams getLayoutParams() {
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Dispatches on mField.type and returns null when displayInfo is not 1, when the type is
	 * unknown, or when a radio, checkbox or select field has no options. For example, a "radio"
	 * field with an empty option list fails the first test and matches no later branch. Callers
	 * must handle null.
	 */
	public View getRuntimeView(Field mField) {

		String fieldType = mField.type;
		if (mField.displayInfo == 1) {

			if (fieldType.equals("radio") && mField.fieldOptions.size() > 0) {
				return getRadioGroup(mField);
			} else if (fieldType.equals("checkbox")
					&& mField.fieldOptions.size() > 0) {
				return getCheckBoxes(mField);
			} else if (fieldType.equals("select")
					&& mField.fieldOptions.size() > 0) {
				return getSpinnerView(mField);
			} else if (fieldType.equals("text") || fieldType.equals("url")
					|| fieldType.equals("email") || fieldType.equals("textarea")) {
				return getTextView(mField);
			} else if (fieldType.equals("image")) {
				return getImageView(mField);
			} else if (fieldType.equals("price")) {
				return getPriceView(mField);
			} else if (fieldType.equals("date")) {
				return getDateView(mField);
			}
		}
		return null;
	}

	public View getTextView(Field mField) {

		// Inflated without a parent, so the layout params are set by hand just below.
		View mView = mInflater.inflate(R.layout.runtime_textfield_layout, null);

		paramsBasic = getLayoutParams();
		paramsBasic.topMargin = intToDpi_5;
		mView.setLayoutParams(paramsBasic);

		textView = (TextView) mView.findViewById(R.id.txt_field_title);
		final EditText editText = (EditText) mView
				.findViewById(R.id.txt_input_field);

		title = mField.title;
		// Html.fromHtml runs twice, first to a string and then on that string, so entities are
		// decoded twice. For example, "&amp;amp;" ends up as "&".
		String defaultValue = Html.fromHtml(mField.defaultValue).toString();
		editText.setText(Html.fromHtml(defaultValue));
		
		// The tags check comes first, so a field with id "tags" keeps single-line plain text even
		// if its type is textarea or email.
		if (mField.fieldId.equals("tags")) {
			editText.setHint(R.string.enter_tags_separated_by_comma);
		}else if (mField.type.equals("textarea")){
			editText.setSingleLine(false);
			// Wrap-content height lets the multi-line box grow with its text instead of keeping
			// the layout's fixed height.
			editText.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		} else if (mField.type.equals("email")) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		// Check for required field. and add asterix
		if (checkRequired && mField.isRequired) {

			// Only the displayed title gets the asterisk; mField.title itself is left unchanged.
			title += '*';

			final ImageView imgFieldStatusOk = (ImageView) mView
					.findViewById(R.id.img_indicator_input_ok);
			final ImageView imgFieldStatusError = (ImageView) mView
					.findViewById(R.id.img_indicator_input_error);
			
			imgFieldStatusError.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toolTip = new ToolTipPopUp(context, context.getResources()
							.getString(R.string.this_field_is_required));
					toolTip.show(v);
				}
			});
			// The validator is attached only for required fields, so optional text fields never
			// change the indicator icons.
			editText.addTextChangedListener(new LbTextValidator(
					imgFieldStatusOk, imgFieldStatusError, editText, 0));

		}

		textView.setText(title);
		// The Field tag lets the caller map each view back to its descriptor, and
		// checkImageFieldRequired reads the required flag from it.
		mView.setTag(mField);
		return mView;
	}

	public View getRadioGroup(Field mField) {

		View mView = mInflater.inflate(R.layout.runtime_radiogroup_layout, null);

		paramsBasic = getLayoutParams();
		paramsBasic.topMargin = intToDpi_5;
		mView.setLayoutParams(paramsBasic);

		textView = (TextView) mView.findViewById(R.id.txt_field_title);
		title = mField.title;

		radioGroup = (RadioGroup) mView.findViewById(R.id.runtime_radio_group);
		String defaultValue = mField.defaultValue;

		FieldOption fieldOption;
		ArrayList<FieldOption> mFieldOptions = mField.fieldOptions;
		// Each button's tag holds its option value, so the chosen value is read back by tag rather
		// than by label.
		RadioButton[] radiobutton = new RadioButton[mFieldOptions.size()];

		for (int i = 0; i < mFieldOptions.size(); i++) {
			fieldOption = mFieldOptions.get(i);

			radiobutton[i] = new RadioButton(context);
			LayoutParams params_basic = new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params_basic.leftMargin = intToDpi_5;
			radiobutton[i].setLayoutParams(params_basic);
			radiobutton[i].setText(fieldOption.name);
			radiobutton[i].setTag(fieldOption.value);
			// The left padding is the button background's intrinsic width plus 5 dp. Newer
			// platform themes give the button no background, which then counts as 0 wide.
			radiobutton[i].setPadding((radiobutton[i].getBackground() != null ? radiobutton[i]
					.getBackground().getIntrinsicWidth() : 0) + intToDpi_5, 0, intToDpi_20, 0);
			radioGroup.addView(radiobutton[i]);
			
			// The default is matched by exact value. A RadioGroup keeps a single checked button,
			// so if several options match, the last match stays checked.
			if (fieldOption.value.equals(defaultValue)) {
				radiobutton[i].setChecked(true);
			}

		}
		
		// Add asterix if form field is required
		if (checkRequired && mField.isRequired) {
			title += '*';

			final ImageView imgFieldStatusOk = (ImageView) mView
					.findViewById(R.id.img_indicator_input_ok);
			final ImageView imgFieldStatusError = (ImageView) mView
					.findViewById(R.id.img_indicator_input_error);
			imgFieldStatusError.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toolTip = new ToolTipPopUp(context, context.getResources()
							.getString(R.string.you_must_select_an_option));
					toolTip.show(v);
				}
			});
			
			
			
			// This listener is installed only when nothing is checked at build time. It switches
			// to the ok icon on the first check and never switches back, because the user cannot
			// uncheck every button in a radio group.
			if (radioGroup.getCheckedRadioButtonId() == -1) {
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						imgFieldStatusOk.setVisibility(View.VISIBLE);
						imgFieldStatusError.setVisibility(View.GONE);
					}
				});
			} 
			
		}
	
		mView.setTag(mField);
		textView.setText(title);

		return mView;
	}

	private View getCheckBoxes(Field mField) {

		View mView = mInflater.inflate(R.layout.runtime_checkbox_layout, null);

		paramsBasic = getLayoutParams();
		paramsBasic.topMargin = intToDpi_5;
		mView.setLayoutParams(paramsBasic);

		textView = (TextView) mView.findViewById(R.id.txt_field_title);
		title = mField.title;

		// Defaults are comma-separated, and the regex also trims spaces around each comma, so "red
		// , blue" gives "red" and "blue". An empty default is not split at all, so no box is
		// checked.
		String defaultValue = mField.defaultValue.trim();
		ArrayList<String> checkedValues = new ArrayList<String>();
		if (defaultValue.length() > 0) {
			checkedValues.addAll(Arrays.asList(defaultValue.split("\\s*,\\s*")));
		}

		ArrayList<FieldOption> mFieldOptionsList = mField.fieldOptions;

		final LinearLayout layoutCheckBoxes = (LinearLayout) mView.findViewById(R.id.runtime_checkboxes);

		LayoutParams params_basic;

		final ImageView imgFieldStatusOk = (ImageView) mView.findViewById(R.id.img_indicator_input_ok);
		final ImageView imgFieldStatusError = (ImageView) mView.findViewById(R.id.img_indicator_input_error);
		
		if (checkRequired && mField.isRequired) {
			title += '*';
			imgFieldStatusError.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toolTip = new ToolTipPopUp(context,
							context.getResources().getString(
									R.string.you_must_select_an_option));
					toolTip.show(v);
				}
			});
		}

		for (FieldOption mFieldOption : mFieldOptionsList) {
			CheckBox checkBox = new CheckBox(context);
			params_basic = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			checkBox.setLayoutParams(params_basic);
			checkBox.setText(mFieldOption.name);
			// The tag carries the option value, so the selected values can be collected from the
			// boxes' tags.
			checkBox.setTag(mFieldOption.value);
			checkBox.setPadding((checkBox.getBackground() != null ? checkBox.getBackground().getIntrinsicWidth() : 0) + intToDpi_5, 0, intToDpi_20, 0);
			
			// Defaults are applied before the listener is attached below, so pre-checked boxes do
			// not trigger indicator changes during building.
			if (checkedValues.contains(mFieldOption.value)) {
				checkBox.setChecked(true);
			}

			// Bind listener for check box if form field is required.
			if (checkRequired && mField.isRequired) {
				// Checking any box shows ok at once. Unchecking rescans every child of
				// layoutCheckBoxes and shows the error only when none is left checked. The cast in
				// the scan assumes that container holds nothing but these check boxes.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						if (!isChecked) {
							boolean atLeastOneChecked = false;
							CheckBox cb;
							for (int j = 0; j < layoutCheckBoxes.getChildCount(); j++) {
								cb = (CheckBox) layoutCheckBoxes.getChildAt(j);
								if (!atLeastOneChecked && cb.isChecked()) {
									atLeastOneChecked = true;
								}
							}

							if (atLeastOneChecked) {
								imgFieldStatusError.setVisibility(View.GONE);
								imgFieldStatusOk.setVisibility(View.VISIBLE);
							} else {
								imgFieldStatusError.setVisibility(View.VISIBLE);
								imgFieldStatusOk.setVisibility(View.GONE);
							}

						} else {
							imgFieldStatusError.setVisibility(View.GONE);
							imgFieldStatusOk.setVisibility(View.VISIBLE);

						}

					}
				});
			}
			layoutCheckBoxes.addView(checkBox);
		}

		mView.setTag(mField);
		textView.setText(title);

		return mView;
	}

	private View getImageView(Field mField) {

		View mView = null;
		// With a limit of 0 or less no view is built and null is returned, which getRuntimeView
		// passes on to its caller.
		if (numOfImagesPerPost > 0) {
			// Clears any slot left over from an earlier image field so a stale result cannot
			// target it.
			clickedImageView = null;
			mView = mInflater.inflate(R.layout.runtime_image_layout, null);

			paramsBasic = getLayoutParams();
			paramsBasic.topMargin = intToDpi_5;
			mView.setLayoutParams(paramsBasic);

			textView = (TextView) mView.findViewById(R.id.txt_field_title);
			 // The code expects the first slot to sit inside a LinearLayout that sits inside a
			 // HorizontalScrollView. checkImageFieldRequired and initPostFormImageData step up
			 // from imagesLayout two parents to this field's root view.
			 removableImageView = (RemovableImageView) mView
					.findViewById(R.id.removable_imageview); 
			 imagesLayout = (LinearLayout) removableImageView
					.getParent();

			HorizontalScrollView imagesScrollView = (HorizontalScrollView) imagesLayout
					.getParent();
			imagesScrollView.setTag(Integer.valueOf(numOfImagesPerPost));

			imageView = removableImageView.getImageView();

			title = mField.title;
			// The default is a JSON array of objects with "originalimage" and "cacheimage" keys.
			// Entries with a blank original are dropped. A malformed entry stops the loop, but
			// entries parsed before it are kept.
			String defaultValue = mField.defaultValue.trim();
			ArrayList<ImageInfo> imageUrlsList = new ArrayList<ImageInfo>();

			if (defaultValue != null && defaultValue.length() > 0) {
				try {

					JSONArray imagesArray = new JSONArray(defaultValue);
					JSONObject imagesObject;
					ImageInfo imageInfo;

					for (int i = 0; i < imagesArray.length(); i++) {
						imagesObject = imagesArray.getJSONObject(i);
						imageInfo = new ImageInfo();
						imageInfo.originalImageUrl = imagesObject
								.getString("originalimage");
						imageInfo.cachedImageUrl = imagesObject
								.getString("cacheimage");
						if (imageInfo.originalImageUrl.trim().length() > 0) {
							imageUrlsList.add(imageInfo);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				imagesLayout.setTag(imageUrlsList);

			}

			int uploadedImagesSize = imageUrlsList.size();
			if (uploadedImagesSize > 0) {
				// Across the slots, a non-null tag on the RemovableImageView marks it as filled.
				// The inner image view's tag holds the original image URL for an existing upload.
				removableImageView.setTag("");
				removableImageView.getImageView().setTag(
						imageUrlsList.get(0).originalImageUrl);
																
				removableImageView.getImgDeleteTag().setVisibility(View.VISIBLE);
				 // The thumbnail is the cached copy, fetched from the server base URL in
				 // DataHolder.mainUrl.
				 aq.id(imageView).image(DataHolder.mainUrl + imageUrlsList.get(0).cachedImageUrl, false, true, 72, 0, null,
						-1);
				
				// Add other fields if prev fields file path set and images per post > 1
				for (int i = 1; i < uploadedImagesSize; i++) {
					addNewImageField(imagesLayout, imageUrlsList.get(i));
				}
				// Add an empty field for the next image if images per post allows it
				addNewImageField(imagesLayout, null);
			}
			
			// A slot is removed only if deleteImageClicked has left its tag null and at least one
			// other slot remains. After removal the required state is rechecked, and an empty slot
			// is appended if the last remaining slot is filled.
			ImageView delete = removableImageView.getImgDeleteTag();
			delete.setOnClickListener(new OnClickListener() {
			/***
			 * When delete clicked
			 */
				@Override
				public void onClick(View v) {
					removableImageView.deleteImageClicked();
					if (removableImageView.getTag() == null
							&& imagesLayout.getChildCount() > 1) {
						imagesLayout.removeView(removableImageView);
						checkImageFieldRequired(removableImageView);

						if (imagesLayout.getChildAt(imagesLayout.getChildCount() - 1)
								.getTag() != null) {
							// Add an empty field for the next image if images per post allows it
							addNewImageField(imagesLayout, null);
						}
					}
				}
			});

			ImageView image = removableImageView.getImageView();
			image.setOnClickListener(new OnClickListener() {
			//When add Image clicked either to upload photo or to browse from sdcard
				@Override
				public void onClick(View v) {

					// The chooser dialog is shared, so only the remembered clickedImageView says
					// which slot a later result belongs to.
					if (addImageDialog == null) {
						addImageDialog = createAddImageDialog();
					}
					addImageDialog.show();
					// Window size is applied after show on every opening, once the dialog's window
					// exists.
					setDialogParams();
					
					// Set-as-primary is offered only for filled slots; empty slots only get the
					// camera and browse choices.
					clickedImageView = removableImageView;
					if (clickedImageView.getTag() != null) {
						clickedImageView.resetDeleteConfirmation();
						addImageDialog.findViewById(R.id.btn_set_as_primary)
								.setVisibility(View.VISIBLE);
					} else {
						addImageDialog.findViewById(R.id.btn_set_as_primary)
								.setVisibility(View.GONE);
					}
				}
			});

			 if (checkRequired && mField.isRequired) {
			 title += '*';
			 ImageView imgFieldStatusError = (ImageView) mView
			 .findViewById(R.id.img_indicator_input_error);
			 imgFieldStatusError.setOnClickListener(new OnClickListener() {
			 @Override
			 public void onClick(View v) {
			 toolTip = new ToolTipPopUp(context, context.getResources()
			 .getString(R.string.you_must_upload_an_image));
			 toolTip.show(v);
			 }
			 });
			 }

			textView.setText(title);
			mView.setTag(mField);
		}

		return mView;
	}

	/**
	 * Builds the shared chooser. Camera and browse each dismiss the dialog and start an activity
	 * for result with the request codes that onActivityResult checks. Set-as-primary moves
	 * clickedImageView to the front of its row, since the first child is the slot that
	 * checkImageFieldRequired treats as the primary image.
	 */
	private Dialog createAddImageDialog() {
		ViewGroup addPhotoView = (ViewGroup) mInflater.inflate(
				R.layout.add_photo_dialog_layout, null);

		Button cameraClickButton = (Button) addPhotoView
				.findViewById(R.id.btn_camera);
		cameraClickButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				addImageDialog.dismiss();
				((Activity) context).startActivityForResult(cameraIntent, DataHolder.INTENT_CAPTURE_IMAGE);
			}
		});

		Button photoBrowseButton = (Button) addPhotoView
				.findViewById(R.id.btn_browse_sd);
		photoBrowseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				addImageDialog.dismiss();
				Intent intent = new Intent(context, FileBrowse.class);
				((Activity) context).startActivityForResult(intent, DataHolder.INTENT_BROWSE_SD);
			}
		});

		Button cancelButton = (Button) addPhotoView
				.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				addImageDialog.dismiss();
			}
		});
		
		Button btnSetPrimaryImage = (Button) addPhotoView
				.findViewById(R.id.btn_set_as_primary);
		btnSetPrimaryImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addImageDialog.dismiss();
				// The move is posted to the view's queue and reads clickedImageView when it runs,
				// after the dismissal. The row is then scrolled back to its left edge so the moved
				// slot is visible.
				v.post(new Runnable() {

					@Override
					public void run() {
						ViewGroup parent = (ViewGroup) clickedImageView
								.getParent();
						parent.removeView(clickedImageView);
						parent.addView(clickedImageView, 0);
						((HorizontalScrollView) parent.getParent())
								.fullScroll(HorizontalScrollView.FOCUS_LEFT);
					}
				});

			}
		});
		final Dialog addPhotoDialog = new Dialog(context,
				R.style.CustomDialogTheme);
		addPhotoDialog.setContentView(addPhotoView);

		return addPhotoDialog;
	}

	/**
	 * Called by the host Activity with its result. A browse result gives a file path in the "path"
	 * extra. Any other request code with RESULT_OK is treated as a camera capture: the "data"
	 * bitmap is saved as a timestamped JPEG at quality 85. Either way the file is decoded again at
	 * about 200 px and put into clickedImageView. A non-OK result changes nothing, and any
	 * exception shows the error toast.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap imageBitmap = null;
		try {
			String path = null;
			String imgLocation = context.getString(R.string._sdcard_listbingo_);
			if (resultCode == Activity.RESULT_OK) {
				// Image chosen from sd card
				if (requestCode == DataHolder.INTENT_BROWSE_SD) {
					Bundle extras = data.getExtras();
					path = extras.getString("path");
				} else {
					// Image captured by the camera; save the returned bitmap
					// to the sd card
					imageBitmap = (Bitmap) data.getExtras().get("data");
					OutputStream fOut = null;
					Date date = new Date();
					File dir = new File(imgLocation);
					// mkdir creates only the last directory level, and its result is ignored, so
					// an existing directory is fine.
					dir.mkdir();
					String fileName = "listbingo" + date.getTime()+ ".jpg";
					File file = new File(dir, fileName);
					try {
						fOut = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					// Any failure while opening, writing or closing the file reaches the outer
					// catch and shows the toast.
					try {
						imageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					// The path is built by string concatenation, so the location string is
					// expected to end with a separator.
					path = imgLocation + fileName;
				}
				// Both sources are decoded from the file, so the slot gets a downscaled bitmap
				// rather than the camera's own bitmap.
				imageBitmap = decodeImageFile(path, 200);
			}
			if (imageBitmap != null && clickedImageView != null) {

				clickedImageView.setImageBitmap(imageBitmap,path);
				checkImageFieldRequired(clickedImageView);
				// After a slot is filled, another empty slot is offered if the limit allows.
				addNewImageField(
						(LinearLayout) clickedImageView
								.getParent(), null);

			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.error_while_saving_image,
					Toast.LENGTH_SHORT).show();
		}
		// Reset on every outcome so a later result with no new tap cannot write into an old slot.
		clickedImageView = null;
	}

	/**
	 * Takes the required flag from the Field tag on the field root two levels above imagesLayout.
	 * The field counts as satisfied when the first slot is filled. Separately, the error icon is
	 * hidden whenever the slot count is within numOfImagesPerPost.
	 */
	private void checkImageFieldRequired(RemovableImageView clickedImageView) {

		if (checkRequired) {

			View view = (View) imagesLayout.getParent().getParent();

			if (((Field) view.getTag()).isRequired) {

				ImageView imgFieldStatusOk = (ImageView) view
						.findViewById(R.id.img_indicator_input_ok);
				ImageView imgFieldStatusError = (ImageView) view
						.findViewById(R.id.img_indicator_input_error);

				// Only index 0 is checked, so a filled slot elsewhere in the row does not satisfy
				// the requirement.
				if (imagesLayout.getChildAt(0).getTag() == null) {

					imgFieldStatusError.setVisibility(View.VISIBLE);
					imgFieldStatusOk.setVisibility(View.GONE);
					imgFieldStatusError.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							toolTip = new ToolTipPopUp(context, context
									.getResources().getString(
											R.string.upload_an_image));
							toolTip.show(v);
						}
					});

				} else {
					imgFieldStatusError.setVisibility(View.GONE);
					imgFieldStatusOk.setVisibility(View.VISIBLE);
				}
			}
		}
		if (imagesLayout.getChildCount() <= numOfImagesPerPost) {
			View view = (View) imagesLayout.getParent().getParent();
			ImageView imgFieldStatusError = (ImageView) view
					.findViewById(R.id.img_indicator_input_error);
			if (imgFieldStatusError.getVisibility() == View.VISIBLE) {
				imgFieldStatusError.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds a slot only when the limit is above 1 and the row is below it. For example, with a
	 * limit of 3 a row of 2 gains a third slot, and a full row of 3 is left unchanged. A non-null
	 * imagePath makes the new slot start filled with that server image.
	 */
	private void addNewImageField(final LinearLayout imagesLayout,final ImageInfo imagePath) {

		if (numOfImagesPerPost > 1
				&& imagesLayout.getChildCount() < numOfImagesPerPost) {
			final RemovableImageView newImageField = new RemovableImageView(
					context);
			ImageView delete = newImageField.getImgDeleteTag();
			delete.setOnClickListener(new OnClickListener() {
				/***
				 * When delete clicked
				 */
				@Override
				public void onClick(View v) {
					newImageField.deleteImageClicked();
					if (newImageField.getTag() == null
							&& imagesLayout.getChildCount() > 1) {
						imagesLayout.removeView(newImageField);
						checkImageFieldRequired(newImageField);

						// Re-adds an empty slot only when the removal left the row one below the
						// limit and its last slot is filled. For example, with a limit of 3 and 2
						// slots left, index 1 must be filled.
						if (imagesLayout.getChildCount() + 1 == numOfImagesPerPost
								&& imagesLayout.getChildAt(numOfImagesPerPost - 2)
										.getTag() != null) {
							addNewImageField(imagesLayout, null);
						}
					}
				}
			});

			ImageView image = newImageField.getImageView();
			
			if(imagePath != null) {
				// New field is created for setting default value.
				image.setTag(imagePath.originalImageUrl);
				// An empty-string tag is enough to mark the slot as filled, because the code only
				// tests the tag for null.
				newImageField.setTag("");
				aq.id(image)
						.image(DataHolder.mainUrl + imagePath.cachedImageUrl, false, true, 0, 0, null,
								-1);
				newImageField.getImgDeleteTag().setVisibility(View.VISIBLE);
			}
			
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (addImageDialog == null) {
						addImageDialog = createAddImageDialog();
					}

					addImageDialog.show();
					setDialogParams();
					
					clickedImageView = newImageField;
					if (clickedImageView.getTag() != null) {
						addImageDialog.findViewById(R.id.btn_set_as_primary)
								.setVisibility(View.VISIBLE);
						clickedImageView.resetDeleteConfirmation();
					} else {
						addImageDialog.findViewById(R.id.btn_set_as_primary)
								.setVisibility(View.GONE);
					}
				}
			});

			imagesLayout.addView(newImageField);
			// Scrolling is skipped while the form is first being built. Posting lets the new slot
			// be laid out before the row scrolls to its right end.
			if (isFormFieldLoaded) {
				imagesLayout.post(new Runnable(){
					@Override
					public void run() {
						imagesLayout.requestFocus();
						imagesLayout.requestFocusFromTouch();
						((HorizontalScrollView)imagesLayout.getParent()).fullScroll(HorizontalScrollView.FOCUS_RIGHT);
					}
				});
			}
		}
	
	}

	/**
	 * Reads only the image bounds first, then doubles the sample size while both halved dimensions
	 * stay at or above requiredSize. For example, 1600x1200 with 200 stops at scale 4, since
	 * 200x150 has a side below 200, and decodes to about 400x300. Any IOException, including a
	 * missing file, returns null.
	 */
	private Bitmap decodeImageFile(String filepath, int requiredSize) {

		Bitmap bitmap = null;
		try {
			final int REQUIRED_SIZE = requiredSize;

			// Decode image size
			File imageFile = new File(filepath);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(imageFile);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			o.inSampleSize = Math.max(o.outWidth / REQUIRED_SIZE, o.outHeight
					/ REQUIRED_SIZE);
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (IOException e) {

		}
		return bitmap;
	}

	private View getPriceView(Field mField) {

		// The default is a JSON object with optional "pricetype", "currency" and "price" keys.
		// Malformed JSON keeps the defaults set above.
		String defaultValue = mField.defaultValue;
		String defaultPriceType = context.getString(R.string.type_price_priceable);
		String defaultPrice = "";
		String defaultCurrency = "";

		final View mView = mInflater.inflate(R.layout.runtime_price_layout, null);

		paramsBasic = getLayoutParams();
		paramsBasic.topMargin = intToDpi_5;
		mView.setLayoutParams(paramsBasic);
		textView = (TextView) mView.findViewById(R.id.txt_field_title);

		radioGroup = (RadioGroup) mView.findViewById(R.id.rg_price_type);
		final LinearLayout priceInputLayout = (LinearLayout) mView
				.findViewById(R.id.price_input_field_layout);
		final EditText txtPrice = (EditText) mView.findViewById(R.id.txt_price);
		txtPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mView.setBackgroundResource((hasFocus) ? R.drawable.editbox_background_focused : R.drawable.editbox_background_normal);
			}
		});
		
		final CustomIcsSpinner currencyType = (CustomIcsSpinner) mView.findViewById(R.id.spinner_currency_type);

		title = mField.title;

		if (defaultValue.length() > 0) {
			try {
				final JSONObject defaultPriceObj = new JSONObject(defaultValue);
				if (defaultPriceObj.has("pricetype")) {
					defaultPriceType = defaultPriceObj.getString("pricetype").trim();
				}
				if (defaultPriceObj.has("currency")) {
					defaultCurrency = defaultPriceObj.getString("currency");
				}
				if (defaultPriceObj.has("price")) {
					defaultPrice = defaultPriceObj.getString("price");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// A present but blank "pricetype" also falls back to the priceable type.
		if (defaultPriceType.length() == 0) {
			defaultPriceType = context.getString(R.string.type_price_priceable);
		}
		// The price field is always required, whatever checkRequired says, and this sets the flag
		// on the shared Field object itself.
		mField.isRequired = true;
		title += "*";

		final ImageView imgFieldStatusError = (ImageView) mView
				.findViewById(R.id.img_indicator_input_error);
		final ImageView imgFieldStatusOk = (ImageView) mView.findViewById(R.id.img_indicator_input_ok);
		// One tooltip per price field. The validators change its message to match the current
		// problem, and tapping the error icon shows it.
		priceErrorToolTip = new ToolTipPopUp(context,
				context.getString(R.string.this_field_is_required));
		imgFieldStatusError.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				priceErrorToolTip.show(v);
				toolTip = priceErrorToolTip;
			}
		});

		textView.setText(title);


		// The default price is set before the watcher is added, so filling it in does not run
		// validation.
		txtPrice.setText(defaultPrice);
		txtPrice.addTextChangedListener(new PriceValidator(imgFieldStatusOk,
				imgFieldStatusError, txtPrice));


		// Choosing priceable shows the input and checks the currency first, then the price. Any
		// other type hides the input and counts as valid. Indicators change only after the form is
		// loaded.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_price_priceable) {
					priceInputLayout.setVisibility(View.VISIBLE);
					if (isFormFieldLoaded) {
						if (currencyType.getVisibility() == View.VISIBLE && currencyType.getSelectedItemPosition() == 0) {
							priceErrorToolTip.setToolTipMessage(context.getString(R.string.select_currency_type));
							imgFieldStatusError.setVisibility(View.VISIBLE);
							imgFieldStatusOk.setVisibility(View.GONE);
						} else if (isPriceValid(txtPrice.getText().toString())) {
							imgFieldStatusError.setVisibility(View.GONE);
							imgFieldStatusOk.setVisibility(View.VISIBLE);
						} else {
							priceErrorToolTip.setToolTipMessage(context.getString(R.string.price_must_be_valid));
							imgFieldStatusError.setVisibility(View.VISIBLE);
							imgFieldStatusOk.setVisibility(View.GONE);
						}
					}
				} else {
					priceInputLayout.setVisibility(View.GONE);
					if (isFormFieldLoaded) {
						imgFieldStatusError.setVisibility(View.GONE);
						imgFieldStatusOk.setVisibility(View.VISIBLE);
					}
				}

			}
		});

		// When fieldParams is not empty, both widget keys must be present, or the equals calls
		// fail on a null value.
		if (mField.fieldParams.size() > 0) {
			boolean enablePriceType = mField.fieldParams.get("widget_enable_pricetype").equals("1");
			boolean enableCurrenySelection = mField.fieldParams.get("widget_enable_currency_selectable").equals("1");

			if (enablePriceType) {
				((RadioButton) radioGroup.findViewWithTag(defaultPriceType)).setChecked(true);
			} else {
				radioGroup.setVisibility(View.GONE);
			}

			if (!enableCurrenySelection) {
				mView.findViewById(R.id.spinner_currency_type).setVisibility(View.GONE);
			}
		}

		// Checked after the params step, which may have hidden the spinner; a hidden spinner gets
		// no adapter and no listener.
		if (currencyType.getVisibility() == View.VISIBLE) {
			FieldOption defaultCurrencyField = new FieldOption(context.getResources()
					.getString(R.string._select_), "0");
			ArrayList<FieldOption> currencyList = mField.fieldOptions;
			// The placeholder with value "0" is inserted into mField.fieldOptions itself, unlike
			// getSpinnerView, which works on a clone.
			currencyList.add(0, defaultCurrencyField);

			CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context,
					R.id.txt_spinner_text, currencyList);
			currencyType.setAdapter(adapter);

			int selection = 0;
			// If several options match, the last one wins. With no match, the placeholder at index
			// 0 stays selected, which the validators treat as no currency.
			if (defaultCurrency != null) {
				for (FieldOption fieldOption : currencyList) {
					if (fieldOption.value.equals(defaultCurrency)) {
						selection = currencyList.indexOf(fieldOption);
					}
				}
			}
			currencyType.setSelection(selection);

			currencyType.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(IcsAdapterView<?> parent,View view, int pos, long id) {
					if (isFormFieldLoaded) {
						if (pos == 0) {
							priceErrorToolTip.setToolTipMessage(context.getString(R.string.select_currency_type));
							imgFieldStatusError.setVisibility(View.VISIBLE);
							imgFieldStatusOk.setVisibility(View.GONE);
						} else {
							if (isPriceValid(txtPrice.getText().toString())) {
								imgFieldStatusError.setVisibility(View.GONE);
								imgFieldStatusOk.setVisibility(View.VISIBLE);
							} else {
								priceErrorToolTip.setToolTipMessage(context.getString(R.string.price_must_be_valid));
								imgFieldStatusError.setVisibility(View.VISIBLE);
								imgFieldStatusOk.setVisibility(View.GONE);
							}
						}
					}
				}

				@Override
				public void onNothingSelected(IcsAdapterView<?> arg0) {

				}

			});
		}
		return mView;
	}

	/**
	 * Accepts strictly between 9e-06 and 1e9. For example "12.5" passes, while "0", "1e9", "" and
	 * "abc" fail. Float.parseFloat ignores surrounding whitespace.
	 */
	private boolean isPriceValid(String price) {

		if (price.length() > 0) {
			try {
				Float priceValue = Float.parseFloat(price);
				if (priceValue < 1000000000 && priceValue > 9e-06) {
					return true;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Re-validates the price on every edit. It looks up the currency spinner through the edit
	 * text's parent, so both must sit in the same LinearLayout. A spinner that is not shown counts
	 * as a currency already chosen.
	 */
	private class PriceValidator implements TextWatcher {

		private ImageView imgIndicatorInputOk;
		private ImageView imgIndicatorInputError;
		private EditText txtInputField;

		public PriceValidator(ImageView imgIndicatorInputOk,
				ImageView imgIndicatorInputError, EditText txtInputField) {
			this.imgIndicatorInputOk = imgIndicatorInputOk;
			this.imgIndicatorInputError = imgIndicatorInputError;
			this.txtInputField = txtInputField;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = s.toString().trim();
			LinearLayout priceInputLayout = (LinearLayout) txtInputField
					.getParent();
			CustomIcsSpinner currencySpinner = (CustomIcsSpinner) priceInputLayout
					.findViewById(R.id.spinner_currency_type);
			int currencySelection = 1;
			if (currencySpinner.isShown()) {
				currencySelection = currencySpinner.getSelectedItemPosition();
			}
			try {

				// Empty text leaves the indicators as they are, so clearing the box does not on
				// its own show an error.
				if (str.trim().length() > 0) {
					Float priceValue = Float.parseFloat(str);
					if (priceValue < 1000000000 && priceValue > 9e-06) {
						if (currencySelection > 0) {
							imgIndicatorInputOk.setVisibility(View.VISIBLE);
							imgIndicatorInputError.setVisibility(View.GONE);
						} else {
							priceErrorToolTip
									.setToolTipMessage(context.getResources()
											.getString(
													R.string.select_currency_type));
							imgIndicatorInputOk.setVisibility(View.GONE);
							imgIndicatorInputError.setVisibility(View.VISIBLE);

						}
					} else {
						priceErrorToolTip.setToolTipMessage(context
								.getResources().getString(
										R.string.price_must_be_valid));
						imgIndicatorInputOk.setVisibility(View.GONE);
						imgIndicatorInputError.setVisibility(View.VISIBLE);
					}
				}
			} catch (NumberFormatException e) {
				priceErrorToolTip.setToolTipMessage(context.getResources()
						.getString(R.string.price_must_be_valid));
				imgIndicatorInputOk.setVisibility(View.GONE);
				imgIndicatorInputError.setVisibility(View.VISIBLE);

			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Parses the limit, with null meaning 0; a non-numeric string throws NumberFormatException. If
	 * an image field was already built, its row is adjusted to the new limit. For example, a row
	 * built with limit 1 holding one image gains an empty slot under limit "3". Under limit "0" it
	 * keeps its slot and shows the over-limit error.
	 */
	public void initPostFormImageData(String numOfImagesPerPost) {

		this.numOfImagesPerPost = numOfImagesPerPost != null ? Integer
				.valueOf(numOfImagesPerPost) : 0;

		if (imagesLayout != null) {
			final HorizontalScrollView imagesScrollView = (HorizontalScrollView) imagesLayout
					.getParent();
			imagesScrollView.setTag(numOfImagesPerPost);
			int uploadedImageCount = imagesLayout.getChildCount();

			// Assumes the row holds at least one slot, which getImageView always leaves. A filled
			// last slot gets an empty follower; otherwise an over-limit row drops its trailing
			// slot.
			if (imagesLayout.getChildAt((uploadedImageCount - 1)).getTag() != null) {
				addNewImageField(imagesLayout, null);

			} else if (uploadedImageCount > this.numOfImagesPerPost) {
				imagesLayout.removeViewAt(uploadedImageCount - 1);
			}

			uploadedImageCount = imagesLayout.getChildCount();
			View view = (View) imagesLayout.getParent().getParent();

			final ImageView imgIndicatorInputError = (ImageView) view.findViewById(R.id.img_indicator_input_error);
			// Only over-limit rows show the error, and it carries its own tooltip text.
			if (uploadedImageCount > this.numOfImagesPerPost) {
				imgIndicatorInputError.setVisibility(View.VISIBLE);
				imgIndicatorInputError.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						toolTip = new ToolTipPopUp(context, context
								.getResources().getString(
										R.string.images_per_ad_exceeds));
						toolTip.show(imgIndicatorInputError);
					}
				});
			} else {
				imgIndicatorInputError.setVisibility(View.GONE);
			}

		}
	}

	public View getSpinnerView(Field mField) {

		View mView = mInflater.inflate(R.layout.runtime_spinner_layout, null);

		paramsBasic = getLayoutParams();
		paramsBasic.topMargin = intToDpi_5;
		mView.setLayoutParams(paramsBasic);

		textView = (TextView) mView.findViewById(R.id.txt_field_title);
		title = mField.title;

		int selection = 0;
		String defaultValue = mField.defaultValue;
		CustomIcsSpinner spinner = (CustomIcsSpinner) mView
				.findViewById(R.id.runtime_spinner);

		FieldOption defaultFieldOption = new FieldOption(context.getResources()
				.getString(R.string._select_), "0");
		// The options are cloned so the placeholder never reaches mField.fieldOptions. The clone
		// is shallow, so the FieldOption objects are shared.
		ArrayList<FieldOption> fieldOptionsList = (ArrayList<FieldOption>) mField.fieldOptions.clone();
		fieldOptionsList.add(0, defaultFieldOption);

		// Last match wins. If nothing matches, index 0 is the placeholder. A real option with
		// value "0" cannot be told apart from it.
		for (FieldOption fieldOption : fieldOptionsList) {
			if (fieldOption.value.equals(defaultValue)) {
				selection = fieldOptionsList.indexOf(fieldOption);
			}
		}

		CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context,R.id.txt_spinner_text, fieldOptionsList);
		spinner.setAdapter(adapter);
		spinner.setSelection(selection);

		// Add asterix if field is required.
		if (checkRequired && mField.isRequired) {
			title += '*';

			final ImageView imgFieldStatusError = (ImageView) mView
					.findViewById(R.id.img_indicator_input_error);
			final ImageView imgFieldStatusOk = (ImageView) mView
					.findViewById(R.id.img_indicator_input_ok);

			imgFieldStatusError.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toolTip = new ToolTipPopUp(context, context.getResources()
							.getString(R.string.this_field_is_required));
					toolTip.show(v);
				}
			});

			// The listener goes only on required spinners, and it acts only after the form is
			// loaded.
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(IcsAdapterView<?> parent, View view, int pos, long id) {
					FieldOption fieldOption = (FieldOption) parent.getSelectedItem();
					if (isFormFieldLoaded) {
						if (fieldOption.value.equals("0")) {
							imgFieldStatusError.setVisibility(View.VISIBLE);
							imgFieldStatusOk.setVisibility(View.GONE);
						} else {
							imgFieldStatusError.setVisibility(View.GONE);
							imgFieldStatusOk.setVisibility(View.VISIBLE);
						}
					}
				}
				@Override
				public void onNothingSelected(IcsAdapterView<?> arg0) {

				}
			});
		}

		textView.setText(title);
		mView.setTag(mField);

		return mView;
	}
	
	/*
	 * Datepicker view to set date
	 */
	public View getDateView(final Field mField) {

		final View mView = mInflater.inflate(
				R.layout.runtime_datepicker_layout, null);

		paramsBasic = getLayoutParams();
		paramsBasic.topMargin = intToDpi_5;
		mView.setLayoutParams(paramsBasic);

		textView = (TextView) mView.findViewById(R.id.txt_field_title);
		final TextView dateText = (TextView) mView.findViewById(R.id.txt_date);

		title = mField.title;
		String defaultValue = mField.defaultValue.trim();
		// The default date is shown exactly as given, without parsing.
		dateText.setText(defaultValue);

		if (checkRequired && mField.isRequired) {
			title += "*";
			ImageView imgFieldStatusError = (ImageView) mView
					.findViewById(R.id.img_indicator_input_error);
			ImageView imgFieldStatusOk = (ImageView) mView
					.findViewById(R.id.img_indicator_input_ok);
			dateText.addTextChangedListener(new LbTextValidator(
					imgFieldStatusOk, imgFieldStatusError, dateText, 0));
			imgFieldStatusError.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// toolTip is a shared public field that other fields' error taps replace, so
					// it is made on the tap, as theirs are.
					toolTip = new ToolTipPopUp(context,
							context.getString(R.string.this_field_is_required));
					toolTip.show(v);
				}
			});
		}

		textView.setText(title);

		// A filled expiry date is locked. A disabled view does not run its click listener, so the
		// picker cannot open.
		if (mField.fieldId.equals("expiry_date") && dateText.getText().length() > 0) {
			dateText.setEnabled(false);
			dateText.setClickable(false);
		}

		dateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker always opens on the current day, not on the date already shown.
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				datePickerDialog = new CustomDatePickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								// Builds zero-padded year-month-day text, moving the 0-based month
								// up by one; for example, month 0 and day 7 give "-01-07". A year
								// of 0 or less sets the text to empty.
								StringBuilder strBuilder = new StringBuilder();
								if (year > 0) {
									strBuilder.append(year).append('-');
									monthOfYear++;
									if (monthOfYear < 10)
										strBuilder.append('0');
									strBuilder.append(monthOfYear);
									strBuilder.append('-');
									if (dayOfMonth < 10)
										strBuilder.append('0');
									strBuilder.append(dayOfMonth);
								}
								dateText.setText(strBuilder);
							}
						}, year, month, day);
				// Set only for expiry date fields, so other date fields leave this dialog flag at
				// its default.
				if (mField.fieldId.equals("expiry_date")) {
					datePickerDialog.disablePastDates = true;
				}
				datePickerDialog.show();
			}
		});

		mView.setTag(mField);
		return mView;
	}

	/**
	 * Full width, with height wrapping the content. addImageDialog must already exist, which both
	 * tap handlers ensure before calling.
	 */
	private void setDialogParams() {
		WindowManager.LayoutParams lp = addImageDialog.getWindow().getAttributes();
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.width = LayoutParams.MATCH_PARENT;
		addImageDialog.getWindow().setAttributes(lp);
	}

}
