// Stand-in for android-pulltorefresh's PullToRefreshListView: a ListView with one refresh header row; a tap on that row asks its listener to refresh.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pulling the list down does nothing here; only a tap on the header row refreshes, while the
 * library's view also refreshes when pulled down.
 */
public class PullToRefreshListView extends ListView {
	private final TextView refreshHeader;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshHeader = new TextView(context);
		refreshHeader.setGravity(Gravity.CENTER);
		refreshHeader.setPadding(0, 24, 0, 24);
		refreshHeader.setText("Tap to refresh");
		addHeaderView(refreshHeader);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshHeader.setText("Tap to refresh");
	}

	/** The header row refreshes; the other rows go to the OnItemClickListener. */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (position >= getHeaderViewsCount()) {
			return super.performItemClick(view, position, id);
		}
		if (onRefreshListener != null) {
			refreshHeader.setText("Loading...");
			onRefreshListener.onRefresh();
		}
		return true;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
