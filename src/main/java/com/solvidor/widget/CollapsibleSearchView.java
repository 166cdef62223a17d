/*
 * Finds its listener once, in the constructor, by walking down the chain of ContextWrapper base
 * contexts. From then on it forwards each expand and collapse to that listener, after SearchView
 * has done its own handling.
 */
package com.solvidor.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import com.actionbarsherlock.widget.SearchView;

/**
 * Search action view that tells its activity when it is expanded or collapsed. The activity
 * (reached through the themed context's base contexts) must implement SearchViewListener.
 */
public class CollapsibleSearchView extends SearchView {

	public interface SearchViewListener {
		void onSearchViewCollapsed();

		void onSearchViewExpanded();
	}

	private SearchViewListener listener;

	public CollapsibleSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every context passed before the listener is reached must be a ContextWrapper; the loop
		// has no other way to stop.
		while (!(context instanceof SearchViewListener)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		listener = (SearchViewListener) context;
	}

	@Override
	public void onActionViewExpanded() {
		// super runs first, so the view is already expanded when the listener is told, and already
		// collapsed in onActionViewCollapsed.
		super.onActionViewExpanded();
		listener.onSearchViewExpanded();
	}

	@Override
	public void onActionViewCollapsed() {
		super.onActionViewCollapsed();
		listener.onSearchViewCollapsed();
	}
}
