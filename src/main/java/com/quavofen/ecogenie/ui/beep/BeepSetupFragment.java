/*
 * Drives a four-page air-conditioner pairing flow: pick a brand, then a model or remote, exercise
 * the unit's controls, and finish. The list page navigates through titleStack, whose bottom is
 * "brand_list" and whose top is the key of the list on screen, while dataStore caches each list
 * under that key so stepping back or reopening a brand needs no new query. Queries and
 * confirmations go out through the host activity as a BeepController, and replies come back
 * through the BeepAgentListener callbacks, which push lists onto the stack and refresh
 * BrandAdapter. Pages change only through setCurrentItem calls, because touch swiping is
 * swallowed, and isLocationRequired walks the flow backwards.
 */
package com.quavofen.ecogenie.ui.beep;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.base.BaseFragment;
import app.log.AppLog;
import app.log.DiagnosticsReport;
import app.log.DialogUtil;
import app.log.ToastUtil;

import com.quavofen.ecogenie.ui.beep.BeepAgent.BeepAgentListener;
import com.quavofen.ecogenie.ui.beep.cursor.ListCursor;
import com.quavofen.ecogenie.ui.beep.RemoteListCache.EnabledRemoteItem;
import com.quavofen.ecogenie.ui.beep.RemoteListCache.HighlightedRemoteItem;
import com.quavofen.ecogenie.ui.beep.RemoteListCache.PlainRemoteItem;
import com.quavofen.ecogenie.ui.beep.RemoteListCache.RemoteItem;
import com.quavofen.ecogenie.ui.beep.widgets.AirConControlCompact;
import com.quavofen.ecogenie.ui.beep.widgets.AirConControlCompact.ControlListener;
import com.quavofen.ecogenie.widget.DotViewer;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class BeepSetupFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        BeepAgentListener {
    private static BeepSetupFragment sInstance;
    /**
     * Lists already fetched, keyed by "brand_list" for the brand root or by a brand name for that
     * brand's models and remotes; read before re-querying a brand and when stepping back.
     */
    private RemoteListCache dataStore = new RemoteListCache();
    /**
     * onCreate seeds this with "brand_list", so peek in queryBrandList never meets an empty stack,
     * which would throw EmptyStackException; a brand key is pushed above it when that brand opens.
     */
    private Stack<String> titleStack = new Stack<String>();
    /**
     * Set in onCreate only when the host activity implements BeepController; every outgoing
     * command goes through it.
     */
    private BeepController controller = null;

    private Activity activity;
    private ImageView headerIcon;
    private DotViewer dotViewer;

    private ViewPager viewPager;
    private PageAdapter pagerAdapter;
    private ListView listView;
    private TextView brandView;
    private AirConControlCompact controlCompact;
    private BrandAdapter brandAdapter;
    private EditText searchEdit;
    private Button exitButton;
    private TextView gotoLearningView;
    private TextView titleView;
    /**
     * The host activity when it implements Listener, otherwise null, in which case the exit and
     * learning clicks report nothing.
     */
    private Listener listener;

    public static BeepSetupFragment newInstance() {
        BeepSetupFragment fragment = new BeepSetupFragment();
        sInstance = fragment;
        return fragment;
    }

    public interface Listener {
        public void onBrandSelected(String brand);

        void onNextClicked();
    }

    private class SearchWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Every keystroke refilters the list currently held by the adapter.
            if (brandAdapter != null)
                brandAdapter.getFilter().filter(text.toString());
        }
    }

    private void showGotoLearning() {
        gotoLearningView.setVisibility(View.VISIBLE);
    }

    private void hideGotoLearning() {
        gotoLearningView.setVisibility(View.GONE);
    }

    /**
     * Returns the key of the list on screen, or null when the stack is empty.
     */
    private String peekTitle() {
        if (titleStack.size() > 0)
            return titleStack.peek();
        return null;
    }

    /**
     * Never removes the bottom entry: with one or no entries it returns null and leaves the stack
     * alone; otherwise it drops the top and returns the new top, e.g. [brand_list, B] becomes
     * [brand_list] and "brand_list" is returned.
     */
    private String popTitle() {
        if (titleStack.size() > 1) {
            titleStack.pop();
        } else
            return null;

        return titleStack.peek();
    }

    private int stackSize() {
        return titleStack.size();
    }

    /**
     * At the brand root (one entry) the reported brand is "Others", not "brand_list".
     */
    private String currentTitleOrOthers() {
        if (titleStack.size() > 1)
            return titleStack.peek();
        return "Others";
    }

    /**
     * Registers the brand root with an empty list until the query-brand reply fills it through
     * onBrandList.
     */
    private void resetBrandList() {
        navigateTo("brand_list", new ArrayList<RemoteItem>());
    }

    /**
     * The page order fixes the indexes used throughout: 0 is the brand or model list, 1
     * pre-verify, 2 verify with the compact control, 3 finish. The list page's widgets are bound
     * here, so activity and brandAdapter from onCreate must already be set.
     */
    private List<View> createPageViews() {
        final List<View> views = new ArrayList<View>();
        final LayoutInflater layoutFactory = activity.getLayoutInflater();
        final View page1 = layoutFactory.inflate(R.layout.view_aircon_support_list, null);
        views.add(page1);

        final View page2 = layoutFactory.inflate(R.layout.view_beep_setup_pre_verify, null);
        views.add(page2);

        final View page3 = layoutFactory.inflate(R.layout.view_beep_setup_verify, null);
        views.add(page3);

        final View page4 = layoutFactory.inflate(R.layout.view_beep_setup_finish, null);
        views.add(page4);

        listView = page1.findViewById(R.id.list);
        listView.setAdapter(brandAdapter);
        listView.setTextFilterEnabled(true);
        listView.setEmptyView(page1.findViewById(R.id.empty_view));
        listView.setOnItemClickListener(this);
        titleView = page1.findViewById(R.id.fragment_flow_base_title_tv);
        brandView = page1.findViewById(R.id.textview_brand);
        searchEdit = page1.findViewById(R.id.edittext_search);
        searchEdit.addTextChangedListener(new SearchWatcher());
        exitButton = page1.findViewById(R.id.button_exit);
        exitButton.setOnClickListener(this);
        gotoLearningView = page1.findViewById(R.id.textview_goto_learning);
        gotoLearningView.setOnClickListener(this);

        // The pre-verify page only moves on to the verify page.
        Button nextButton = page2.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });

        controlCompact = page3.findViewById(R.id.aircon_control_compact);
        controlCompact.setControlListener(new ControlListenerImpl());
        Button buttonNext = page3.findViewById(R.id.button_next);
        buttonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving the verify page requires every control check to be ticked; otherwise a
                // guiding toast is shown and the page stays.
                if (controlCompact.isAllChecked()) {
                    viewPager.setCurrentItem(3);
                } else {
                    ToastUtil.showToast(activity, getString(R.string.str_control_guide_beep_confirm));
                }
            }
        });
        Button buttonNextNegative = page3.findViewById(R.id.button_next_negative);
        buttonNextNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTroubleDialog();
            }
        });

        // Finish hands control back to the host activity obtained in onAttach.
        Button finishButton = page4.findViewById(R.id.button_next);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNextClicked();
            }
        });
        return views;
    }

    /**
     * Confirm clears the device binding and reports the stack top as the brand, which is
     * "brand_list" at the root rather than the "Others" that onClick reports; cancel turns the
     * unit off and returns to the pre-verify page.
     */
    private void showTroubleDialog() {
        DialogUtil.showConfirmDialog(activity,
                "",
                getString(R.string.str_control_aircon_trouble_message_setup),
                getString(R.string.str_general_next_step),
                getString(R.string.str_beep_setup_loading_fail_ok_btn),
                new DialogUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        clearBridleSetting();
                        if (listener != null) {
                            String title = peekTitle();
                            listener.onBrandSelected(title);
                        }
                    }

                    @Override
                    public void onCancel() {
                        controlCompact.powerOff();
                        viewPager.setCurrentItem(1);
                    }
                });
    }

    @Override
    public String getTitle(Context context) {
        return getString(R.string.str_control_beep_pairing_guide_title);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_brand_list;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The listener is taken from the host activity only if it implements Listener.
        if (getActivity() instanceof Listener)
            listener = (Listener) getActivity();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for inflating the page views and for showing toasts and dialogs later.
        activity = getActivity();
        if (activity instanceof BeepController) {
            controller = (BeepController) activity;
        }
        // Must come before the adapter is built, so the adapter starts from the cached root list
        // and queryBrandList in onResume finds "brand_list" on top.
        resetBrandList();
        brandAdapter = new BrandAdapter(getActivity(), dataStore.getList("brand_list"));
    }

    /**
     * Exit and the learning link both report the current brand, or "Others" at the root, and leave
     * the routing to the listener.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.button_exit) {
            if (listener != null)
                listener.onBrandSelected(this.currentTitleOrOthers());
        } else if (v.getId() == R.id.textview_goto_learning) {
            if (listener != null)
                listener.onBrandSelected(this.currentTitleOrOthers());
        }
    }

    /**
     * Highlighted items are brands: a cached brand opens at once, while an uncached one sends
     * query-by-brand and opens later in onBrandModelList. Items that are not enabled are concrete
     * models or remotes and go to confirmAircon; enabled rows that are not highlighted get no
     * action.
     */
    public void onItemClick(AdapterView<?> adapter, View itemView, int index, long id) {
        RemoteItem item = (RemoteItem) brandAdapter.getItem(index);
        AppLog.info("BeepSetup", "onItemClick(): " + item.getTitle());
        if (item.isHighlighted()) {
            List<RemoteItem> list = dataStore.getList(item.getTitle());
            if (list == null) {
                Map<String, Object> mapCmd = new HashMap<String, Object>();
                mapCmd.put("brand_name", item.getTitle());
                controller.sendMapCommand("query-by-brand", mapCmd);
            } else {
                navigateTo(item.getTitle(), list);
                updateAirconList(item.getTitle(), list);
            }
        } else if (!item.isEnabled()) {
            confirmAircon(item);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Asks for brands again on every resume, but only while the root list is on top of the
        // stack.
        queryBrandList();
    }

    private void queryBrandList() {
        if ("brand_list".equals(titleStack.peek())) {
            controller.sendMapCommand("query-brand", null);
        }
    }

    /**
     * Replaces the adapter's full list and sets the header: the root shows the brand prompt and
     * hides the brand label and learning link, while a brand shows its name and shows the learning
     * link only when its list has entries.
     */
    private void updateAirconList(String brand, List<RemoteItem> list) {
        AppLog.info("BeepSetup", "updateAirconList(): " + brand);
        brandAdapter.setItems(list);
        brandAdapter.notifyDataSetChanged();
        if ("brand_list".equals(brand)) {
            hideGotoLearning();
            titleView.setText(R.string.str_control_select_aircon_brand);
            // Clearing the text fires SearchWatcher, which filters with an empty string and so
            // restores the whole list.
            searchEdit.setText("");
            brandView.setText("");
            brandView.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.str_control_select_air_con_model);
            brandView.setText(brand);
            brandView.setVisibility(View.VISIBLE);
            if (list.size() > 0) {
                showGotoLearning();
            } else {
                hideGotoLearning();
            }
        }
    }

    /**
     * Walks the flow backwards and returns true when it handled the step. On page 0 with a brand
     * open, e.g. [brand_list, B], it pops to the brand root and redraws it from the cache; at the
     * root it defers to the base class. Later pages first undo their side effect, powering the
     * unit off when leaving verify and clearing the binding when leaving pre-verify, then move one
     * page back; the finish page simply returns to verify.
     */
    @Override
    public boolean isLocationRequired() {
        int i = viewPager.getCurrentItem();
        if (i == 0) {
            if (stackSize() > 1) {
                String parentTitle = popTitle();
                AppLog.debugTagged("BeepSetup", "onBackPressed(): stack size=" + stackSize() + ", Parent=" + parentTitle);
                if (parentTitle != null) {
                    updateAirconList(parentTitle, dataStore.getList(parentTitle));
                    return true;
                }
            }
            return super.isLocationRequired();
        } else if (i == 2) {
            // Exit from verify panel, power off
            controlCompact.powerOff();
        } else if (i == 1) {
            clearBridleSetting();
        }
        // Predecrement moves the pager to the previous index, e.g. from 2 to 1.
        viewPager.setCurrentItem(--i);
        return true;
    }

    /**
     * Serves the four prebuilt page views by position instead of creating new ones, so their state
     * and bindings persist.
     */
    private class PageAdapter extends PagerAdapter {
        private List<View> pageViews;

        public PageAdapter(List<View> views) {
            // A null list gives an adapter with no pages.
            if (views == null)
                this.pageViews = new ArrayList<View>();
            else
                pageViews = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pageViews.get(position);
            // Cached views can still belong to an earlier container after re-inflation, and adding
            // a view that already has a parent throws IllegalStateException, so the view is
            // detached first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            AppLog.debugTagged("BeepSetup", "ViewAdapter::getCount(): " + pageViews.size());
            return pageViews.size();
        }

        /**
         * instantiateItem returns the page view itself, so identity decides the match.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updatePageIndicator(position);
        }
    }

    /**
     * Three dots cover four pages: page 0 lights dot 0, pages 1 and 2 share dot 1, and the finish
     * page hides the indicator and returns early so the visibility restore below never undoes
     * that.
     */
    private void updatePageIndicator(int flagIndex) {
        switch (flagIndex) {
            case 0:
                dotViewer.setCurrentDot(0);
                break;
            case 1:
                // fall through
            case 2:
                dotViewer.setCurrentDot(1);
                break;
            case 3:
                dotViewer.setVisibility(View.INVISIBLE);
                return;
        }

        if (!dotViewer.isShown())
            dotViewer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onViewInflated(View view) {
        headerIcon = view.findViewById(R.id.header_main_icon);
        dotViewer = view.findViewById(R.id.header_dot_steps);
        headerIcon.setImageResource(R.drawable.setup_beep_icon);
        dotViewer.setDots(3);
        dotViewer.setVisibility(View.VISIBLE);

        viewPager = view.findViewById(R.id.viewPager);
        // Consuming every touch stops swiping, so pages move only through setCurrentItem.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // return true to consume all touch events for view pager
                return true;
            }
        });
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // The adapter, and with it the page views and the fields bound in createPageViews, is
        // built once and reused when the view is inflated again.
        if (pagerAdapter == null) {
            pagerAdapter = new PageAdapter(createPageViews());
        }
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * allItems holds the unfiltered list and visibleItems what the ListView shows; setItems sets
     * both to the same list, and filtering replaces only visibleItems.
     */
    private class BrandAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<RemoteItem> visibleItems;
        private List<RemoteItem> allItems;

        /**
         * Looks up the title view lazily on its first use.
         */
        class ItemViewHolder {
            private TextView titleView;
            private View itemView;

            public ItemViewHolder(View view) {
                this.itemView = view;
            }

            public TextView getTitleView() {
                if (titleView == null) {
                    titleView = itemView.findViewById(R.id.textview_title);
                }
                return titleView;
            }
        }

        /**
         * Only visibleItems is set here; allItems stays null until setItems runs or the first
         * filter copies visibleItems.
         */
        public BrandAdapter(Context context, List<RemoteItem> list) {
            super();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.visibleItems = list;
        }

        public int getCount() {
            return visibleItems.size();
        }

        public Object getItem(int pos) {
            return visibleItems.get(pos);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Enabled items use item_simple_text and the others item_indent_text; a new row is
         * inflated on every call and the recycled view is not reused.
         */
        public View getView(int pos, View contentView, ViewGroup parent) {
            View convertView = null;
            if (visibleItems.get(pos).isEnabled())
                convertView = inflater.inflate(R.layout.item_simple_text, null);
            else
                convertView = inflater.inflate(R.layout.item_indent_text, null);

            ItemViewHolder holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
            holder.getTitleView().setText(visibleItems.get(pos).getTitle());

            return convertView;
        }

        public void setItems(List<RemoteItem> objects) {
            allItems = objects;
            visibleItems = objects;
        }

        /**
         * A new Filter is returned on each call; as with any android.widget.Filter,
         * performFiltering runs off the main thread and publishResults on it.
         */
        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    final List<RemoteItem> searchResult = new ArrayList<RemoteItem>();

                    // Covers filtering before any setItems call by copying the list the
                    // constructor received.
                    if (allItems == null) {
                        allItems = new ArrayList<RemoteItem>(visibleItems);
                    }

                    if (constraint == null || constraint.length() == 0) {
                        filterResults.count = allItems.size();
                        filterResults.values = allItems;
                    } else {
                        // Matching is case-insensitive and finds the text anywhere in the title,
                        // e.g. "an" keeps both "Brand" and "Plant".
                        String prefix = constraint.toString().toLowerCase();

                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i).getTitle().toLowerCase().contains(prefix)) {
                                searchResult.add(allItems.get(i));
                            }
                        }
                        filterResults.count = searchResult.size();
                        filterResults.values = searchResult;
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The learning link follows the filtered result: it shows while a brand's list
                    // still has matches and hides at the root or when nothing matches.
                    visibleItems = (List<RemoteItem>) results.values;

                    if (visibleItems.size() > 0 && !"brand_list".equals(peekTitle())) {
                        showGotoLearning();
                    } else {
                        hideGotoLearning();
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Four of the events become named commands for the controller, with power sent as 1 or 0, and
     * are dropped when no controller is attached; onPowerSelected only updates the screen.
     */
    private class ControlListenerImpl implements ControlListener {
        @Override
        public void onVolumeSelected(int level) {
            if (controller != null)
                controller.onCommandSent("air-conditioner-volume", level);
        }

        @Override
        public void onTemperatureSelected(int temperature) {
            if (controller != null)
                controller.onCommandSent("air-conditioner-temperature", temperature);
        }

        @Override
        public void onModeSelected(int mode) {
            if (controller != null)
                controller.onCommandSent("air-conditioner-mode", mode);
        }

        @Override
        public void onSwitchPowerSelected(boolean on) {
            if (controller != null)
                controller.onCommandSent("air-conditioner-power", on ? 1 : 0);
        }

        @Override
        public void onPowerSelected(boolean on) {
            // Acts only when the current page's root view has the verify layout's id; its Next
            // button is then enabled exactly while power is on.
            View view = pagerAdapter.pageViews.get(viewPager.getCurrentItem());
            if (R.id.view_beep_setup_verify == view.getId()) {
                Button buttonNext = view.findViewById(R.id.button_next);
                if (buttonNext != null) {
                    buttonNext.setEnabled(on);
                }
            }
        }
    }

    /**
     * Sends the confirmation that matches the item's subtitle tag, with the brand taken from the
     * stack top. E.g. with B on top and model row M1 it sends confirm-by-brand-model with
     * {brand_name=B, model_name=M1}; remote rows use confirm-by-brand-remote and remote_name, and
     * any other tag is only logged.
     */
    private void confirmAircon(RemoteItem item) {
        if (controller != null) {
            AppLog.info("BeepSetup", "confirmAircon(): " + peekTitle() + "/" + item.getTitle());
            if ("model_list".equals(item.getSubtitle())) {
                Map<String, Object> mapCmd = new HashMap<String, Object>();
                mapCmd.put("brand_name", peekTitle());
                mapCmd.put("model_name", item.getTitle());
                AppLog.debugTagged("BeepSetup", "confirmAircon(): confirm-by-brand-model/" + mapCmd.toString());
                DiagnosticsReport.logDebug("BeepSetup", "confirmAircon(): confirm-by-brand-model/" + mapCmd.toString());
                controller.sendMapCommand("confirm-by-brand-model", mapCmd);
            } else if ("remote_list".equals(item.getSubtitle())) {
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("brand_name", peekTitle());
                args.put("remote_name", item.getTitle());
                AppLog.debugTagged("BeepSetup", "confirmAircon(): confirm-by-brand-remote/" + args.toString());
                DiagnosticsReport.logDebug("BeepSetup", "confirmAircon(): confirm-by-brand-remote/" + args.toString());
                controller.sendMapCommand("confirm-by-brand-remote", args);
            } else {
                AppLog.errorTagged("BeepSetup", "confirmAircon(): error: " + item.getSubtitle());
            }
        }
    }

    /**
     * Only status 3 is acted on. Each brand becomes a highlighted row, which onItemClick treats as
     * a drill-down, and navigateTo does not push "brand_list" again when it is already on top, so
     * a repeated reply only replaces the cached list.
     */
    @Override
    public void onBrandList(int status, List<String> brandList) {
        if (status == 3) {
            List<RemoteItem> list = new ArrayList<RemoteItem>();
            for (String brand : brandList) {
                list.add(new HighlightedRemoteItem(brand, "brand_list"));
            }
            navigateTo("brand_list", list);
            updateAirconList("brand_list", list);
        }
    }

    /**
     * Pushes key only when it differs from the top, so the same key never sits twice in a row, and
     * always overwrites the cached list for that key.
     */
    private void navigateTo(String key, List<RemoteItem> list) {
        if (titleStack.empty() || !(key.equals(titleStack.peek()))) {
            titleStack.push(key);
        }
        dataStore.putList(key, list);
    }

    /**
     * Accepted only with status 3 and only while the brand root is on top, so a reply that arrives
     * after a brand has opened is ignored; the parsed list is cached under the brand and shown.
     */
    @Override
    public void onBrandModelList(int status, String brand, Map<String, Object> result) {
        AppLog.debugTagged("BeepSetup", "onQueryByBrandResult(): state= " + status + "/" + brand);
        if (status == 3) {
            AppLog.info("BeepSetup", "onQueryByBrandResult():" + status + "/" + brand);
            if ("brand_list".equals(peekTitle())) {
                List<RemoteItem> list = parseByBrandResult(result);
                if (list.size() > 0) {
                    showGotoLearning();
                }
                navigateTo(brand, list);
                updateAirconList(brand, list);
            }
        }
    }

    /**
     * A binding with keys moves the list page on to pre-verify and loads the unit's configuration
     * into the control, while on later pages it only rebinds; a binding without keys changes
     * nothing.
     */
    @Override
    public void onBridleChanged(BridleKeyMap bridleMap) {
        int i = viewPager.getCurrentItem();
        if (!bridleMap.hasNoKeys()) {
            if (i == 0) {
                viewPager.setCurrentItem(1);
            }
            controlCompact.bindState(bridleMap.getAirConConfig());
        }
    }

    @Override
    public String getServiceName() {
        return "BeepSetup";
    }

    /**
     * These agent events need no action during setup.
     */
    @Override
    public void onAirconControlAck(String command, int value) {
    }

    @Override
    public void onKeyLearned(int result, int state) {
    }

    @Override
    public void onCandidateList(ListCursor cursor) {
    }

    /**
     * Called when stepping back from pre-verify and when the trouble dialog is confirmed; it needs
     * controller to be set.
     */
    private void clearBridleSetting() {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("value", 65534);
        args.put("reset", 1);
        controller.sendMapCommand("bridle-device-id", args);
        AppLog.debugTagged("BeepSetup", "clearBridleSetting(): bridle-device-id/" + args.toString());
        controller.sendMapCommand("bridle-device-id", args);
    }

    /**
     * Builds the rows for one brand: each non-empty model_list or remote_list entry adds a header
     * row, then one plain row per name, each tagged with its list key for confirmAircon. Sections
     * follow the map's iteration order. Other keys, non-list values and empty lists add nothing,
     * and a null result gives an empty list. E.g. {model_list=[M1, M2], remote_list=[]} yields
     * [model header, M1, M2].
     */
    private List<RemoteItem> parseByBrandResult(Map<String, Object> result) {
        AppLog.debugTagged("BeepSetup", "parseByBrandResule(): " + result);
        List<RemoteItem> itemList = new ArrayList<RemoteItem>();
        if (result != null) {
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                if ("model_list".equals(entry.getKey())) {
                    if (entry.getValue() instanceof List) {
                        List<String> modelList = (List<String>) entry.getValue();
                        if (!modelList.isEmpty()) {
                            itemList.add(new EnabledRemoteItem(getString(R.string.str_control_aircon_model_type), "model_list"));
                            for (String model : modelList) {
                                RemoteItem remoteItem = new PlainRemoteItem(model, "model_list");
                                itemList.add(remoteItem);
                                AppLog.debugTagged("BeepSetup", "Model: " + remoteItem.getTitle());
                            }
                        }
                    }
                } else if ("remote_list".equals(entry.getKey())) {
                    if (entry.getValue() instanceof List) {
                        List<String> remoteList = (List<String>) entry.getValue();
                        if (!remoteList.isEmpty()) {
                            itemList.add(new EnabledRemoteItem(getString(R.string.str_control_aircon_remote_type), "remote_list"));

                            for (String remote : remoteList) {
                                RemoteItem remoteItem = new PlainRemoteItem(remote, "remote_list");
                                itemList.add(remoteItem);
                                AppLog.debugTagged("BeepSetup", "Remote: " + remoteItem.getTitle());
                            }
                        }
                    }
                }
            }
        }

        return itemList;
    }
}
