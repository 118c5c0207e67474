package com.telmezo.lib.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that asks its adapter for the next page whenever its last row shows.
 */
public class PaginatedListView extends ListView {

	/**
	 * What the list needs of its adapter.
	 */
	public interface PaginatedAdapter extends ListAdapter {

		/**
		 * Loads the page after the rows listed. Called again while that page is on its way, and
		 * after the last page, so the adapter ignores calls it can't serve.
		 */
		void loadNextPage();
	}

	public PaginatedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(new ScrollHandler());
	}

	private class ScrollHandler implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			ListAdapter adapter = getAdapter();

			if(totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && adapter instanceof PaginatedAdapter) {
				((PaginatedAdapter)adapter).loadNextPage();
			}
		}
	}
}
