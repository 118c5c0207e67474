/*
 * A ScrollView that reports each scroll-position change to at most one listener, after
 * ScrollView's own handling, passing itself with the new and old left and top offsets. Setting a
 * listener replaces the previous one, and null stops reporting.
 */
package com.telmezo.lib.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class EnhancedScrollView extends ScrollView {

	public interface OnScrollViewListener {
        void onScrollChanged(EnhancedScrollView v, int l, int t, int oldl, int oldt);
    }

	private OnScrollViewListener _onScrollViewListener = null;
	
	public EnhancedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EnhancedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public void setOnScrollViewListener(final OnScrollViewListener l) {
        _onScrollViewListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);

        // The field starts null, so scrolls before setOnScrollViewListener is called are not
        // reported.
        if (_onScrollViewListener != null) {
            _onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
