/*
 * Inflates a titled spinner row, fills it with the given packages through PackageSpinnerAdapter,
 * and inserts it at the top of the dynamic-fields layout, all within the constructor.
 * runtimeUiFields plays two parts: it supplies the row's layout params, and it receives the image
 * count of each package the user selects through initPostFormImageData. The row is attached as
 * soon as the manager is constructed, and layoutPackage keeps a reference to it.
 */
package com.solvidor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.solvidor.R;
import com.solvidor.utils.PackageItem;
import com.solvidor.widget.adapters.PackageSpinnerAdapter;

import java.util.ArrayList;

/**
 * Builds the package selection field of the post-ad form: a spinner (runtime_spinner) of the
 * user's packages, added as the first child of the form. Selecting a package applies its number
 * of images per ad to the image field. The view carries no Field tag, so it is not read as a form
 * field.
 */
public class PackageFieldManager {
	/**
	 * The inserted row; it is assigned once, in the constructor.
	 */
	public LinearLayout layoutPackage;

	public PackageFieldManager(Context context, final RuntimeUiFields runtimeUiFields,
			LinearLayout layoutDynamicFieldsDisplay, ArrayList<PackageItem> packagesList) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated with no parent, so its sizing comes only from the params set
		// explicitly below.
		layoutPackage = (LinearLayout) inflater.inflate(R.layout.runtime_spinner_layout, null);
		LinearLayout.LayoutParams params = runtimeUiFields.getLayoutParams();
		// Sets a 5 dp top margin in pixels, truncated to an int; at a density of 2.0 it is 10 px.
		params.topMargin = (int) (5 * context.getResources().getDisplayMetrics().density);
		layoutPackage.setLayoutParams(params);
		((TextView) layoutPackage.findViewById(R.id.txt_field_title)).setText("Package*");

		CustomIcsSpinner packageSpinner = (CustomIcsSpinner) layoutPackage
				.findViewById(R.id.runtime_spinner);
		packageSpinner.setAdapter(new PackageSpinnerAdapter(context, R.layout.spinner_parent_row,
				R.id.txt_spinner_text, packagesList));
		packageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
				// Reads the package from the parent's selected item rather than from position, and
				// passes its numberOfImages to the form's image handling.
				runtimeUiFields.initPostFormImageData(((PackageItem) parent.getSelectedItem()).numberOfImages);
			}

			@Override
			public void onNothingSelected(IcsAdapterView<?> parent) {
			}
		});

		// Index 0 puts the package row above every field the layout already holds.
		layoutDynamicFieldsDisplay.addView(layoutPackage, 0);
	}
}
