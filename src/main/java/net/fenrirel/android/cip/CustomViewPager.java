/*
 * ViewPager whose swiping can be turned off with setPagingEnabled. While paging is off, or while
 * there is nothing to page, both touch hooks return false, so the pager neither intercepts nor
 * handles drags.
 */
package net.fenrirel.android.cip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * View pager whose swiping of views can be turned off.
 */
public class CustomViewPager extends androidx.viewpager.widget.ViewPager {

    private boolean pagingEnabled;

    public CustomViewPager(Context context) {
        super(context);
        this.pagingEnabled = true;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    public boolean isPagingEnabled() {
        return this.pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        androidx.viewpager.widget.PagerAdapter pagerAdapter = getAdapter();
        // With no adapter, or when its getCount() returns 0, touches are not intercepted.
        if (pagerAdapter == null || getAdapter().getCount() == 0) {
            return false;
        }

        // At item 0 with no child views yet, there is no page to drag, so the event is ignored.
        if (getCurrentItem() == 0 && getChildCount() == 0) {
            return false;
        }

        // The short circuit skips the superclass entirely when paging is off, so its drag handling
        // never sees the event.
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        androidx.viewpager.widget.PagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter == null || getAdapter().getCount() == 0) {
            return false;
        }

        if (getCurrentItem() == 0 && getChildCount() == 0) {
            return false;
        }

        // Same rule as onInterceptTouchEvent; returning false leaves the touch to other views.
        return this.pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
