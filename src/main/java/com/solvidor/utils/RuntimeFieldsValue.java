/*
 * Reads what a user entered into a dynamically built form, turns it into key-value maps for
 * submission, and validates as it goes. getFormFields walks rows tagged with a Field and picks a
 * reader by the row's input view type; the helper readers share the current row through the
 * fieldLayout field so LbValidator can mark it. getLocation, getCategory, getPrice and
 * getSelectedPackageInfo each read one fixed section into their own map. Each failed check clears
 * the shared postFieldsOk flag, which only initPostFields sets true, so a caller resets it, runs
 * the getters, then reads it.
 */
package com.solvidor.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.activities.EditProfile;
import com.solvidor.data.DataHolder;
import com.solvidor.lbvalidators.LbValidator;
import com.solvidor.views.CustomIcsSpinner;
import com.solvidor.views.RemovableImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RuntimeFieldsValue {
	/**
	 * Row being read by getFormFields; getEditTextValue, getSpinnerValue and getCheckBoxValues
	 * mark validity on this row, so they depend on getFormFields having set it first. getCategory
	 * and getPrice take a parameter of the same name that hides it.
	 */
	private LinearLayout fieldLayout;
	private Field field;
	private String value;
	/**
	 * Gates only the required-field checks in getFormFields and its helpers; getLocation,
	 * getCategory and getPrice validate whatever its value.
	 */
	public boolean needsValidation;
	/**
	 * Starts false; any failed check only ever sets it false, so it stays false for a whole pass
	 * once one field fails.
	 */
	public boolean postFieldsOk;
	public HashMap<String, Object> extraFieldsMap;
	private RadioGroup radioGroup;

	private LbValidator lbValidator;

	public RuntimeFieldsValue(boolean needsValidation) {
		this.needsValidation = needsValidation;
		lbValidator = new LbValidator();
	}

	/**
	 * Call before a pass of getters; nothing else in the class sets the flag to true.
	 */
	public void initPostFields() {
		postFieldsOk = true;
	}

	/**
	 * Reads only direct children that are LinearLayouts tagged with a Field, keying results by
	 * fieldId. Values are stored even when a required check fails, so the map is filled while
	 * postFieldsOk may end false.
	 */
	public HashMap<String, Object> getFormFields(
			LinearLayout fieldsMainLayout) {
		HashMap<String, Object> fieldsMap = new HashMap<String, Object>();

		for (int i = 0; i < fieldsMainLayout.getChildCount(); i++) {
			View mainView = fieldsMainLayout.getChildAt(i);
			Object fieldTag = mainView.getTag();

			if (fieldTag instanceof Field) {
				if (mainView instanceof LinearLayout) {

					fieldLayout = (LinearLayout) mainView;
					// The input is the row's second child; a row with fewer than two children
					// gives null here, which matches no branch below.
					View view = fieldLayout.getChildAt(1);
					field = (Field) fieldTag;

					// Cleared per row so a branch that stores nothing does not carry over the
					// previous row's value.
					value = "";

					/**
					 * Text fields and date fields are handled here
					 * */

					if (view instanceof EditText) {
						value = getEditTextValue(view, field.type,
								field.isRequired);
						fieldsMap.put(field.fieldId, value);
					}
					// This if heads the else-if chain below and is separate from the EditText
					// check above, so a plain TextView with id txt_date is read by the same text
					// reader.
					if (view instanceof TextView
							&& view.getId() == R.id.txt_date) {
						value = getEditTextValue(view, field.type,
								field.isRequired);
						fieldsMap.put(field.fieldId, value);
					}

					/**
					 * Radio button is handled here
					 * */
					else if (view instanceof RadioGroup) {
						radioGroup = (RadioGroup) view;
						int checkedRadioId = radioGroup
								.getCheckedRadioButtonId();

						if (needsValidation && field.isRequired) {
							boolean isCheckOk = lbValidator
									.isValidRadioSelected(fieldLayout,
											checkedRadioId);
							if (!isCheckOk) {
								postFieldsOk = false;
							}
						}

						// -1 means no button is checked; the field is then left out of the map.
						if (checkedRadioId != -1) {
							View radioButton = radioGroup
									.findViewById(checkedRadioId);
							// The submitted value is the checked button's tag, not its label.
							value = (String) radioButton.getTag();
							fieldsMap.put(field.fieldId, value);
						}

					}

					/**
					 * Image fields is handled here
					 * */

					else if (view instanceof HorizontalScrollView) {
						// The scroll view wraps one LinearLayout of RemovableImageView thumbnails,
						// and its own tag holds the per-post image limit as text; Integer.valueOf
						// throws NumberFormatException if that text is not a number.
						LinearLayout layoutImages = (LinearLayout) ((HorizontalScrollView) view)
								.getChildAt(0);
						int numOfImagesPerPost = Integer.valueOf(view.getTag()
								.toString());

						// Over the limit, the pass fails and the whole image field is skipped, so
						// no image keys are added; a limit of 3 with 4 thumbnails ends here.
						if (layoutImages.getChildCount() > numOfImagesPerPost) {
							postFieldsOk = false;
							continue;
						}

						// A non-empty list tagged on the layout means existing server images are
						// being edited; it is cloned so the removals below leave the view's own
						// list intact.
						ArrayList<ImageInfo> defaultImagesUrls = (ArrayList<ImageInfo>) layoutImages
								.getTag();
						ArrayList<String> remainingImagesUrls = null;
						boolean editImagesForAdEdit = false;

						if (defaultImagesUrls != null
								&& defaultImagesUrls.size() > 0) {
							defaultImagesUrls = (ArrayList<ImageInfo>) defaultImagesUrls
									.clone();
							editImagesForAdEdit = true;
							remainingImagesUrls = new ArrayList<String>();
						}

						// Required-image validation runs only when there is exactly one thumbnail;
						// with none, or with two or more, no check is made.
						if (layoutImages.getChildCount() == 1) {
							RemovableImageView imageContainerView = (RemovableImageView) layoutImages
									.getChildAt(0);

							if (needsValidation
									&& field.isRequired
									&& !lbValidator.isValidImageField(
											fieldLayout, imageContainerView)) {
								postFieldsOk = false;
							}
						}

						/**
						 * Adds the selected images to the form. When editing,
						 * images that were removed are sent as deleted images.
						 * */
						ArrayList<byte[]> imagesList = new ArrayList<byte[]>();
						for (int j = 0; j < layoutImages.getChildCount(); j++) {
							RemovableImageView imageContainerView = (RemovableImageView) layoutImages
									.getChildAt(j);
							String imagePath = (String) imageContainerView
									.getTag();
							// In edit mode a thumbnail keeps a server image when its own tag is
							// non-null and its ImageView is tagged with that image's URL.
							if (editImagesForAdEdit) {
								if (imagePath != null) {
									String imageUrl = (String) imageContainerView
											.getImageView().getTag();
									if (imageUrl != null) {
										remainingImagesUrls.add(imageUrl);
									}
								}
							} else {
								// Outside edit mode, a thumbnail with no local path but a tagged
								// ImageView makes the request carry imageStatus=delete.
								if (imagePath == null
										&& !editImagesForAdEdit
										&& imageContainerView.getImageView()
												.getTag() != null) {
									fieldsMap.put("imageStatus", "delete");
								}
							}

							// Only thumbnails with a non-empty path are encoded; PNG is lossless,
							// so the quality argument 85 has no effect.
							if (imagePath != null && imagePath.length() > 0) {
								Bitmap bitmap = imageContainerView
										.getImageBitmap();

								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream);
								byte[] imgByteArray = stream.toByteArray();
								imagesList.add(imgByteArray);
							}
						}
						// In EditProfile a single "image" key is sent; the empty array appended
						// first makes get(0) valid when nothing was picked, so no picked image
						// sends empty bytes and one picked image sends that image.
						if (fieldLayout.getContext() instanceof EditProfile) {
							imagesList.add(new byte[0]);
							fieldsMap.put("image", imagesList.get(0));
						} else {
							// Other screens use indexed keys, so two new images become image[0]
							// and image[1].
							for (int j = 0; j < imagesList.size(); j++) {
								fieldsMap.put("image[" + j + "]",
										imagesList.get(j));
							}
							if (editImagesForAdEdit) {
								// Removing each kept URL from the cloned server list leaves only
								// the images the user dropped; server images A, B and C with A and
								// C kept leave B.
								for (String imageUrl : remainingImagesUrls) {
									for (int k = 0; k < defaultImagesUrls
											.size(); k++) {
										if (defaultImagesUrls.get(k).originalImageUrl
												.equals(imageUrl)) {
											defaultImagesUrls.remove(k);
											break;
										}
									}
								}

								// Comma-joined with no trailing comma, and an empty string when
								// nothing was dropped.
								StringBuilder sb = new StringBuilder();

								for (ImageInfo imageInfo : defaultImagesUrls) {
									if (sb.length() != 0) {
										sb.append(",");
									}
									sb.append(imageInfo.originalImageUrl);
								}
								// primaryImage becomes image[0] when the first thumbnail has a
								// non-empty local path, otherwise the URL tagged on its ImageView,
								// otherwise it stays empty.
								String primaryImage = "";
								RemovableImageView defaultImageContainerView = (RemovableImageView) layoutImages
										.getChildAt(0);
								if (defaultImageContainerView.getTag() != null) {
									String defaultImageUrl = defaultImageContainerView
											.getTag()
											.toString();
									if (defaultImageUrl.length() > 0) {
										primaryImage = "image[0]";
									} else {
										ImageView defaultImageView = defaultImageContainerView
												.getImageView();
										if (defaultImageView.getTag() != null) {
											primaryImage = defaultImageView
													.getTag().toString();
										}

									}
								}
								fieldsMap.put("deletedImages", sb.toString());
								fieldsMap.put("primaryImage", primaryImage);

							}
						}
					}

					/**
					 * CheckBox Fields is handled here
					 * */
					else if (view instanceof LinearLayout) {
						// A LinearLayout input counts as a checkbox group only when its first
						// child is a CheckBox; any other layout adds nothing.
						LinearLayout llChkGroup = (LinearLayout) view;

						if (llChkGroup.getChildCount() > 0) {
							View childView = llChkGroup.getChildAt(0);
							value = "";
							if (childView instanceof CheckBox) {
								ArrayList<String> checkboxValues = getCheckBoxValues(
										llChkGroup, field.isRequired);
								// Checked values go under indexed keys such as fieldId[0] and
								// fieldId[1]; with none checked the field is absent from the map.
								for (int j = 0; j < checkboxValues.size(); j++) {
									fieldsMap.put(
											field.fieldId + "[" + j + "]",
											checkboxValues.get(j));
								}
							}
						}
					}

					/**
					 * Spinner Fields is handled here
					 * */
					else if (view instanceof CustomIcsSpinner) {
						value = getSpinnerValue(
								(CustomIcsSpinner) view, field.isRequired);
						fieldsMap.put(field.fieldId, value);
					}
				}
			}
		}
		return fieldsMap;
	}

	/**
	 * Returns the trimmed text even when validation fails. For required fields it is checked
	 * against the field type on the shared row, and a failure clears postFieldsOk.
	 */
	private String getEditTextValue(View view, String type,
			boolean isViewRequired) {
		String value = ((TextView) view).getText().toString().trim();
		if (needsValidation && isViewRequired) {
			boolean isValidInput = lbValidator.isValidText(fieldLayout, type,
					value);
			if (!isValidInput) {
				postFieldsOk = false;
			}
		}
		return value;
	}

	/**
	 * An option whose value is "0" counts as no selection, yet "0" is still returned and stored.
	 * The selected item must be a FieldOption, and the row is marked only for required fields.
	 */
	private String getSpinnerValue(CustomIcsSpinner spinner,
			boolean isViewRequired) {
		FieldOption selectedItem = (FieldOption) spinner.getSelectedItem();
		String value = selectedItem.value;

		boolean isOptionSelected = true;
		if (value.equals("0")) {
			isOptionSelected = false;
		}

		if (needsValidation && isViewRequired) {
			lbValidator.showFieldValidity(fieldLayout, isOptionSelected);
			if (!isOptionSelected) {
				postFieldsOk = false;
			}
		}

		return value;
	}

	/**
	 * Each child is cast to CheckBox, so the group must hold only checkboxes; values are the tags
	 * of checked boxes in child order. A required group with none checked is marked invalid.
	 */
	private ArrayList<String> getCheckBoxValues(
			LinearLayout layoutCheckBoxes, boolean isViewRequired) {
		ArrayList<String> checkboxValues = new ArrayList<String>();

		for (int i = 0; i < layoutCheckBoxes.getChildCount(); i++) {
			CheckBox cb = (CheckBox) layoutCheckBoxes.getChildAt(i);

			if (cb.isChecked()) {
				checkboxValues.add((String) cb.getTag());
			}
		}
		if (needsValidation && isViewRequired) {
			boolean isCheckOk = true;
			if (checkboxValues.size() == 0) {
				isCheckOk = false;
			}
			lbValidator.showFieldValidity(fieldLayout, isCheckOk);
			if (!isCheckOk) {
				postFieldsOk = false;
			}
		}
		return checkboxValues;
	}

	public HashMap<String, String> getLocation(LinearLayout layoutLocation) {
		HashMap<String, String> fieldsMap = new HashMap<String, String>();

		LinearLayout layoutRegions = (LinearLayout) layoutLocation
				.findViewById(R.id.regions_layout);
		CustomIcsSpinner countrySpinner = (CustomIcsSpinner) layoutLocation
				.findViewWithTag(DataHolder.TAG_COUNTRY_SPINNER);
		int regionsChildCount = layoutRegions.getChildCount();

		boolean isFieldValid = true;

		// The selected country must be a Category; its countryCode is sent unless removed below.
		Category selectedCountry = (Category) countrySpinner.getSelectedItem();
		fieldsMap.put("listbingo_country_code", selectedCountry.countryCode);

		// When region spinners exist, the last one supplies the region id, and leaving it at
		// position 0 is the only way this method fails the pass.
		if (regionsChildCount > 0) {
			CustomIcsSpinner lastChildRegionSpinner = (CustomIcsSpinner) layoutRegions
					.getChildAt(regionsChildCount - 1);

			if (lastChildRegionSpinner.getSelectedItemPosition() == 0) {
				isFieldValid = false;
				postFieldsOk = false;
			} else {
				Category selectedRegion = (Category) lastChildRegionSpinner
						.getSelectedItem();
				fieldsMap.put("listbingo_region_id", selectedRegion.id);
			}
		} else {
			// With no region spinners, country position 0 sends that entry's id as the region id,
			// or drops the country code when the id is null; any other country sends region id
			// "0".
			if (countrySpinner.getSelectedItemPosition() == 0) {
				if (selectedCountry.id == null) {
					fieldsMap.remove("listbingo_country_code");
				} else {
					fieldsMap.put("listbingo_region_id", selectedCountry.id);
				}
			} else {
				fieldsMap.put("listbingo_region_id", "0");
			}
		}

		// Validity is shown on the location row whether or not needsValidation is set.
		lbValidator.showFieldValidity(layoutLocation, isFieldValid);

		return fieldsMap;
	}

	public HashMap<String, String> getCategory(LinearLayout fieldLayout) {
		HashMap<String, String> fieldsMap = new HashMap<String, String>();
		boolean isFieldValid = false;

		LinearLayout categoriesLayout = (LinearLayout) fieldLayout
				.findViewById(R.id.category_layout);

		// The last spinner in category_layout is taken as the chosen category, and id "0" fails
		// the pass. With no spinners the row is marked invalid but postFieldsOk is untouched.
		if (categoriesLayout.getChildCount() > 0) {
			CustomIcsSpinner categorySpinner = (CustomIcsSpinner) categoriesLayout
					.getChildAt(categoriesLayout.getChildCount() - 1);

			Category selectedCategory = (Category) categorySpinner
					.getSelectedItem();

			String categoryId = selectedCategory.id;
			if (categoryId.equals("0")) {
				postFieldsOk = false;
			} else {
				isFieldValid = true;
				fieldsMap.put("listbingo_category_id", categoryId);
			}
		}
		lbValidator.showFieldValidity(fieldLayout, isFieldValid);
		return fieldsMap;
	}

	public HashMap<String, String> getPrice(LinearLayout fieldLayout) {
		boolean isCurrencySelected; // Is a currency selected

		boolean isPriceInputOk; // Is Price Input OK

		HashMap<String, String> fieldsMap = new HashMap<String, String>();

		String price, priceType = fieldLayout.getContext().getResources()
				.getString(R.string.type_price_free);
		price = "";

		// A hidden row skips every check and returns an empty price with the free price type.
		if (fieldLayout.isShown()) {
			isCurrencySelected = true;
			isPriceInputOk = true;
			RadioGroup rgPriceType = (RadioGroup) fieldLayout
					.findViewById(R.id.rg_price_type);
			EditText priceField = (EditText) fieldLayout
					.findViewById(R.id.txt_price);
			CustomIcsSpinner currencyType = (CustomIcsSpinner) fieldLayout
					.findViewById(R.id.spinner_currency_type);

			// Only visible parts are checked: currency value "0" fails, and a visible price goes
			// through isPriceValid.
			if (currencyType.isShown()) {
				FieldOption selectedCurrency = (FieldOption) currencyType
						.getSelectedItem();
				if (selectedCurrency.value.equals("0")) {
					postFieldsOk = false;
					isCurrencySelected = false;
				} else {
					fieldsMap.put("currencyType", selectedCurrency.value);
				}
			}

			if (priceField.isShown()) {
				price = priceField.getText().toString().trim();
				boolean isPriceValid = lbValidator.isPriceValid(price);
				if (!isPriceValid) {
					isPriceInputOk = false;
					postFieldsOk = false;
				}
			}

			// A visible price-type group needs a checked button, whose tag becomes pricetype; with
			// none checked the pass fails and the free type is kept, while a hidden group gives
			// the priceable type.
			if (rgPriceType.isShown()) {
				int checkedRadioId = rgPriceType.getCheckedRadioButtonId();

				if (checkedRadioId > 0) {
					View radioButton = rgPriceType
							.findViewById(checkedRadioId);
					priceType = (String) radioButton.getTag();
				} else {
					postFieldsOk = false;
				}
			} else {
				priceType = rgPriceType
						.getContext()
						.getResources()
						.getString(R.string.type_price_priceable);
			}

			// The row shows one result, and a missing currency takes precedence, so the row is
			// marked invalid even when the price itself is fine.
			if (isCurrencySelected) {
				lbValidator.showFieldValidity(fieldLayout, isPriceInputOk);
			} else {
				lbValidator.showFieldValidity(fieldLayout, isCurrencySelected);
			}
		}

		// Both keys are always present, including when the row is hidden.
		fieldsMap.put("price", price);
		fieldsMap.put("pricetype", priceType);

		return fieldsMap;
	}

	/**
	 * The selected item must be a PackageItem; its id is returned under selected_package_id
	 * without validation.
	 */
	public HashMap<String, String> getSelectedPackageInfo(
			LinearLayout layoutPackage) {
		HashMap<String, String> packageInfo = new HashMap<String, String>();

		CustomIcsSpinner packageSpinner = (CustomIcsSpinner) layoutPackage
				.findViewById(R.id.runtime_spinner);

		PackageItem selectedPackage = (PackageItem) packageSpinner
				.getSelectedItem();
		packageInfo.put("selected_package_id", selectedPackage.id);

		return packageInfo;
	}

}
