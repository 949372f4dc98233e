/*
 * Serves a ViewPager from page views built in advance. The views list and the items list are read
 * by the same position, so entry i of items titles view i. The pager adds views on demand and
 * removes them again. getItemPosition lets it keep pages that are still present after a
 * replacement and drop the rest.
 */
package com.quavofen.ecogenie.ui.beep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import app.log.AppLog;
import java.util.ArrayList;
import java.util.List;

/** This class is the data adapter that is used to know how many pages you have, and what about each
 *  pages */
public class BeepPagerAdapter extends PagerAdapter {

	/** Used as the pager strip title */
	public static class PagerItem {
        String title;
        int iconResId;

		public PagerItem(final int iconResId, String title) {
            this.iconResId = iconResId;
			this.title = title;
		}
	}

	private Context context;
    private List<PagerItem> items = new ArrayList<PagerItem>();
	private List<View> views = new ArrayList<View>();

	public BeepPagerAdapter(Context context) {
        this.context = context;
    }

	/**
	 * updatePages alone does not notify the pager, so after calling it the caller must call
	 * notifyDataSetChanged itself.
	 */
	public void setPages(final List<PagerItem> items, final List<View> views) {
		updatePages(items, views);
		notifyDataSetChanged();
	}

	public void updatePages(final List<PagerItem> items, final List<View> views) {
		this.items = items;
		this.views = views;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		// The same View instance is added each time, so destroyItem must remove it first; adding a
		// view that already has a parent throws IllegalStateException.
		final View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
    public CharSequence getPageTitle(int position) {
        SpannableStringBuilder sb = new SpannableStringBuilder("  " + items.get(position).title); // the leading space is replaced by the icon

        Drawable drawable = ContextCompat
                .getDrawable(context, items.get(position).iconResId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        // The span covers index 0 only, so the second space stays visible as a gap between the
        // icon and the title.
        sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

	@Override
	public int getCount() {
		AppLog.debugTagged("Beep", "getCount(): " + views.size());
		return views.size();
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		AppLog.debugTagged("Beep", "isViewFromObject()");
		// Identity comparison works because instantiateItem returns the view itself as the key
		// object.
		return view == object;
	}

	@Override
	public int getItemPosition(final Object object) {
		AppLog.debugTagged("Beep", "getItemPosition()");
		final View view = (View) object;
		// After setPages, a retained view reports its new index and a dropped view reports
		// POSITION_NONE, so the pager removes it.
		if (views.contains(view)) {
			return views.indexOf(view);
		} else {
			return POSITION_NONE;
		}
	}

}
