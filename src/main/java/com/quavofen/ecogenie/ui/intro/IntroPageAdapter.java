/*
 * Supplies ViewPager pages from an in-memory list. addPage appends a PageItem that holds a title,
 * subtitle and image on the shared intro page layout. instantiateItem inflates that layout, binds
 * the item's data into it and adds it to the container. The page view itself is the key object
 * that isViewFromObject and destroyItem rely on. Pages should be added before the adapter is set
 * on a pager, since nothing here calls notifyDataSetChanged.
 */
package com.quavofen.ecogenie.ui.intro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.quavofen.nextenergy.R;

import java.util.ArrayList;

public class IntroPageAdapter extends PagerAdapter {
    LayoutInflater inflater;
    
    /**
     * List order is page order: pager position n maps to pages.get(n).
     */
    ArrayList<PageItem> pages = new ArrayList<PageItem>();
            
    public IntroPageAdapter(Context ctx) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Each call creates a new PageItem at the end of the list, so call order sets page order;
     * every page uses the same layout.
     */
    public void addPage(String title, String subtitle, int imageRes) {
        PageItem item = new PageItem(R.layout.app_first_intro_page);
        item.setTitle(title);
        item.setSubtitle(subtitle);
        item.setImageRes(imageRes);
        pages.add(item);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each instantiation inflates and binds a fresh view and replaces the one the PageItem
        // held, so a page scrolled back into range gets a new view.
        PageItem item = pages.get(position);
        View page = null;
        try {
            // Inflated with a null root, so layout params on the layout's root tag are not
            // applied.
            page = inflater.inflate(item.getLayoutRes(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        item.bindView(page);
        container.addView(item.getView());
        return item.getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so removing it undoes that addView.
        container.removeView((View)object);
    }

    /**
     * Holds one page's content and the view most recently bound for it; the setters return this so
     * calls can be chained.
     */
    public class PageItem {
        String title;
        String subtitle;
        int imageRes;


        int layoutRes;
        View view;

        public PageItem(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        public PageItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public PageItem setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public View getView() {
            return view;
        }

        public PageItem setImageRes(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        PageHolder holder;

        /**
         * The fields must be set before this call, because later setter calls don't update a view
         * that is already bound.
         */
        public void bindView(View view) {
            this.view = view;
            holder = new PageHolder(view);
            holder.titleView.setText(title);
            holder.subtitleView.setText(subtitle);
            holder.logoView.setImageResource(imageRes);
        }

        public class PageHolder {
            public TextView titleView;
            public TextView subtitleView;
            public ImageView logoView;

            /**
             * Looks up the three child views by id; the view passed to bindView must contain all
             * of them.
             */
            public PageHolder(View view) {
                titleView = view.findViewById(R.id.app_first_intro_page_tvTitle);
                subtitleView = view.findViewById(R.id.app_first_intro_page_tvDescribe);
                logoView = view.findViewById(R.id.app_first_intro_page_ivLogo);
            }
        }
    }
}
