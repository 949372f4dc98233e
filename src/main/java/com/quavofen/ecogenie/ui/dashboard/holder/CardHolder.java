/*
 * Base view holder for dashboard cards. It applies an optional CardStyle once in the constructor,
 * shows or hides the disconnect panel and loading indicators from the bound card data, and turns
 * integer change codes into targeted refreshes. Codes passed to onPositionChanged are queued under
 * a lock and handed to the main looper, where refreshWithPayload applies them in arrival order.
 * setData stores new data and then calls the subclass onBindCard, and attaching the view triggers
 * a full refresh. Subclasses supply the style, the bind step and the disconnect reason strings.
 */
package com.quavofen.ecogenie.ui.dashboard.holder;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.BindableViewHolder;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.quavofen.ecogenie.widget.listener.ItemListener;
import com.quavofen.nextenergy.R;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class CardHolder<DATA extends BaseCardData> extends BindableViewHolder<DATA>
        implements View.OnClickListener {
    private View itemView;
    private Context context;
    /**
     * Guards pendingPayloads between the threads that call onPositionChanged and the drain.
     */
    private Object lock = new Object();
    /**
     * Codes not yet handed to the main thread, with the oldest at the head.
     */
    private Deque<Integer> pendingPayloads = new ArrayDeque<Integer>(0);
    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Receives clicks forwarded by onClick. While it is null, clicks are ignored.
     */
    private ItemListener<DATA> clickListener;

    public void setClickListener(ItemListener<DATA> listener) {
        clickListener = listener;
    }

    /**
     * The disconnect views are looked up for every card. The styled views are looked up only when
     * getCardStyle returns non-null, so with a null style titleText, gatewayText, demoTipText and
     * both images stay null. getCardStyle runs here, before the subclass constructor body, so it
     * must not rely on subclass fields.
     */
    public CardHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView);
        this.itemView = itemView;
        context = this.itemView.getContext();
        disconnectPanel = getItemView().findViewById(R.id.dashboard_card_disconnect);
        disconnectReasonText = getItemView()
                .findViewById(R.id.dashboard_card_disconnect_check_reason_textview);
        CardStyle style = getCardStyle();
        if (style != null) {

            titleText = this.itemView.findViewById(R.id.dashboard_card_title_textview);
            iconImage = this.itemView.findViewById(R.id.dashboard_card_icon_imageview);
            gatewayText = this.itemView.findViewById(R.id.dashboard_card_linked_gateway_textview);
            headerImage = this.itemView.findViewById(R.id.dashboard_card_header_iv);
            demoTipText = this.itemView.findViewById(R.id.dashboard_card_demo_tip_textview);

            // A resource id of 0 means the field was not set, so the layout's own value is kept.
            if (style.titleRes > 0) {
                titleText.setText(style.titleRes);
            }

            if ((style.titleColorRes > 0)) {
                // Context.getColor exists from API 23 onward. Older releases go through
                // Resources.getColor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    titleText.setTextColor(getContext().getColor(style.titleColorRes));
                } else {
                    titleText.setTextColor(getContext().getResources().getColor(style.titleColorRes));
                }
            }

            if (style.headerIconRes > 0) {
                headerImage.setBackgroundResource(style.headerIconRes);
            }

            if (style.iconRes > 0) {
                iconImage.setBackgroundResource(style.iconRes);
            }

            if (style.showDemoTip) {
                demoTipText.setVisibility(View.VISIBLE);
            } else {
                demoTipText.setVisibility(View.GONE);
            }
        }
        // Taps on the reason text go to onClick like any other card click.
        if (disconnectReasonText != null) {
            disconnectReasonText.setOnClickListener(this);
        }

    }

    /**
     * Resource ids for a card's header, built only through the factories. Any id left at 0 is
     * skipped by the constructor. For example, createWhiteTitle(t, h, i) yields createFull(t, the
     * white title colour, h, i, false).
     */
    public static class CardStyle {
        int titleRes = 0;
        int titleColorRes = 0;
        int headerIconRes = 0;
        int iconRes = 0;
        boolean showDemoTip = false;

        private CardStyle() {
        }

        public static CardStyle createWhiteTitle(int titleRes, int headerIconRes, int iconRes) {
            return createFull(titleRes, R.color.dashboard_card_title_white, headerIconRes, iconRes,
                    false);
        }

        public static CardStyle createWhiteTitleWithDemo(int titleRes, int headerIconRes,
                                                         int iconRes, boolean showDemoTip) {
            return createFull(titleRes, R.color.dashboard_card_title_white, headerIconRes, iconRes,
                    showDemoTip);
        }

        public static CardStyle create(int titleRes, int titleColorRes, int headerIconRes,
                                       int iconRes) {
            return createFull(titleRes, titleColorRes, headerIconRes, iconRes, false);
        }

        public static CardStyle createFull(int titleRes, int titleColorRes, int headerIconRes,
                                           int iconRes, boolean showDemoTip) {
            CardStyle style = new CardStyle();
            style.titleRes = titleRes;
            style.titleColorRes = titleColorRes;
            style.headerIconRes = headerIconRes;
            style.iconRes = iconRes;
            style.showDemoTip = showDemoTip;
            return style;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null when the lookup throws IllegalArgumentException. showLoading checks for null
     * and then skips the small bar.
     */
    public ProgressBar getSmallProgressBar() {
        try {
            return (ProgressBar) getItemView().findViewById(R.id.merge_small_loading_progressbar);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Moves all queued payloads into one batch and applies it on the main thread.
    private void drainPending() {
        // Entries are added at the tail and polled from the head, so a batch holds entries oldest first.
        synchronized (lock) {
            final ThreadSafeList<Integer> payloads = new ThreadSafeList<>();
            while (pendingPayloads.size() > 0) {
                payloads.add(pendingPayloads.poll());
            }

            // The batch is posted because views may only be touched on the main thread. The local
            // copy lets new codes queue while the batch waits.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyPending(payloads);
                }
            });
        }
    }

    public View getItemView() {
        return itemView;
    }

    protected TextView titleText;
    protected TextView gatewayText;
    protected ConstraintLayout disconnectPanel;
    protected TextView disconnectReasonText;
    protected TextView demoTipText;
    private ImageView headerImage;
    private ImageView iconImage;
    private View loadingPanel;
    private ViewStub loadingStub;

    public void onConnected() {
        if (disconnectPanel != null) {
            disconnectPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The panel becomes clickable when it is shown, and its clicks reach onClick.
     */
    public void onDisconnected() {
        if (disconnectPanel != null) {
            disconnectPanel.setOnClickListener(this);
            disconnectPanel.setVisibility(View.VISIBLE);
        }
    }

    public abstract CardStyle getCardStyle();

    public enum CardSize {
        Big, Small
    }

    public abstract void onBindCard();

    /**
     * Suppression wins over the loading flag: when isLoadingSuppressed is true, the big indicator
     * is hidden even while isLoading is true. The connection panel and the gateway label are
     * refreshed afterwards.
     */
    public void refreshFull() {
        if (getData().isLoadingSuppressed()) {
            showLoading(CardSize.Big, false);
        } else {
            showLoading(CardSize.Big, getData().isLoading());
        }

        refreshConnectionStatus();
        refreshGatewayText();
    }

    /**
     * Chooses one of three outcomes. With both gateway and accessory connected, onConnected runs.
     * With the accessory down or the gateway down, the matching reason is set and onDisconnected
     * runs. While a connection check is pending nothing changes. Because the default accessory
     * reason is -1, the previous reason text stays in place.
     */
    public void refreshConnectionStatus() {

        if (!getData().isConnectionCheckPending()) {
            if (getData().getConnectionState().isGatewayConnected()) {
                if (getData().getConnectionState().isAccessoryConnected()) {
                    AppLog.debugTagged("CardHolder",
                            this + "\n CardType: " + getData().getViewType()
                                    + ", refreshConnectionStatus(), on Gateway Connected().");
                    onConnected();
                } else {
                    setDisconnectReason(getAccessoryDisconnectReason());
                    AppLog.debugTagged("CardHolder",
                            this + "\n CardType: " + getData().getViewType()
                                    + ", refreshConnectionStatus(), on Accessory Disconnected().");
                    onDisconnected();
                }
            } else {
                setDisconnectReason(getGatewayDisconnectReason());
                AppLog.debugTagged("CardHolder",
                            this + "\n CardType: " + getData().getViewType()
                                + ", refreshConnectionStatus(), on Gateway Disconnected().");
                onDisconnected();
            }
        } else {
            AppLog.debugTagged("CardHolder",
                    this + "\n CardType: " + getData().getViewType()
                            + ", isWaitingConnection, isPostedConnectionCheckRunnable = true, skip refreshConnectionStatus().");
        }
    }

    /**
     * Writes the label only when it differs from the current text, so repeated refreshes with the
     * same name leave the TextView untouched.
     */
    public void refreshGatewayText() {

        if (gatewayText != null) {
            String gatewayDisplayText = getData().getGatewayDisplayName();

            if (!gatewayText.getText().toString().equals(gatewayDisplayText)) {
                gatewayText.setText(gatewayDisplayText);
            }
        }
    }

    @Override
    protected void onAttachedChanged(boolean attached) {

        // Recorded on the data for both attach and detach. Only an attach triggers the refresh.
        getData().setAttached(attached);
        // Changes sent while the view was detached reached no listener, so it shows its data again.
        if (attached) {
            refreshFull();
        }
    }

    /**
     * Maps each change code to the narrowest refresh. One code runs refreshFull and one updates
     * the gateway label. Two re-check the connection, two show or hide the small progress bar, and
     * one re-evaluates the big indicator. Codes not listed are ignored.
     */
    public void refreshWithPayload(int payload) {
        AppLog.debugTagged("CardHolder",
                this + "\n CardType: " + getData().getViewType()
                        + ", refreshWithPayload: " + payload);
        switch (payload) {
            case 65535:
                refreshFull();
                break;
            case 65528:
                refreshGatewayText();
                break;
            case 65533:
            case 65534:
                refreshConnectionStatus();
                break;
            case 65530:
                showLoading(CardSize.Small, true);
                break;
            case 65529:
                showLoading(CardSize.Small, false);
                break;
            // Same rule as refreshFull: the indicator shows only when loading and not suppressed.
            // Cards whose view type is -1 are left alone.
            case 65531:
                if (getData().getViewType() != -1) {
                    showLoading(CardSize.Big,
                            getData().isLoading() && !getData().isLoadingSuppressed());
                }
                break;
        }
    }

    @Override
    public void onPositionChanged(int payload) {
        AppLog.debugTagged("CardHolder",
                this + "\n CardType: " + getData().getViewType() + ", onItemDataChange: " + payload);
        // Queued values are handled later as payload codes by refreshWithPayload. Only the call
        // that finds the queue empty schedules a drain. Later calls return early because the
        // pending drain will pick their entries up.
        synchronized (lock) {
            pendingPayloads.addLast(payload);
            // A drain is already scheduled; it will pick this entry up.
            if (pendingPayloads.size() > 1) {
                return;
            }
        }

        drainPending();
    }

    /**
     * A resId of -1 means no new reason, and the view keeps its earlier text. Cards without the
     * reason view ignore every call.
     */
    public void setDisconnectReason(int resId) {
        if (disconnectReasonText != null && resId != -1) {
            disconnectReasonText.setText(resId);
        }
    }

    /**
     * Serves the item view, the disconnect panel and the reason text. The listener receives the
     * tapped view along with the position and the data.
     */
    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener
                    .onItemAction(getPosition(), getData(), view);
        }
    }

    /**
     * onBindCard runs after the new data is stored, so subclasses read the current data. It runs
     * again on every rebind.
     */
    @Override
    public void setData(DATA data) {
        super.setData(data);
        onBindCard();
    }

    /**
     * Runs on the main thread from the runnable posted by drainPending. Codes are applied in
     * arrival order. If more codes arrived in the meantime, another drain is started so they are
     * not left waiting.
     */
    private synchronized void applyPending(ThreadSafeList<Integer> payloads) {

        for (int payload : payloads.getItems()) {
            refreshWithPayload(payload);
        }
        if (pendingPayloads.size() > 0) {
            drainPending();
        }
    }

    /**
     * Uses the same handler as payload batches, so runnables and batches run on the main thread in
     * the order they were posted.
     */
    public void postToUi(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Walks the batch depth-first, so codes inside a nested list run before the entries that
     * follow it. Every other element must be an Integer, or the cast throws.
     */
    public void dispatchBatch(ThreadSafeList payloads) {
        // The data classes put their computeChanges list first in the batch, so a nested list is
        // dispatched in place.
        for (Object payload : payloads.getItems()) {
            if (payload instanceof ThreadSafeList) dispatchBatch((ThreadSafeList) payload); else refreshWithPayload((Integer) payload);
        }
    }

    /**
     * The big indicator sits behind a ViewStub that is inflated on its first show. Both views are
     * looked up on each call because inflation replaces the stub in the layout. If neither exists,
     * the call does nothing, and hiding never inflates. The small bar is toggled only when the
     * layout contains it.
     */
    protected void showLoading(CardSize cardSize, boolean show) {
        if (cardSize.equals(CardSize.Big)) {
            loadingStub = getItemView().findViewById(R.id.dashboard_card_loading_viewstub);
            loadingPanel = getItemView().findViewById(R.id.dashboard_card_loading_panel);

            if (loadingPanel == null && loadingStub == null) {
                return;
            }

            if (show) {
                if (loadingPanel == null) {
                    loadingPanel = loadingStub.inflate();
                }
                loadingPanel.setVisibility(View.VISIBLE);
            } else {
                if (loadingPanel != null) {
                    loadingPanel.setVisibility(View.GONE);
                }
            }
        } else if (cardSize.equals(CardSize.Small)) {
            if (getSmallProgressBar() == null) {
                return;
            }
            if (show) {
                getSmallProgressBar().setVisibility(View.VISIBLE);
            } else {
                getSmallProgressBar().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Default reason string shown when the gateway is down. Subclasses may override it.
     */
    protected int getGatewayDisconnectReason() {
        return R.string.btn_help_werr;
    }

    /**
     * The default of -1 leaves the reason text unchanged, as setDisconnectReason skips it.
     */
    protected int getAccessoryDisconnectReason() {
        return -1;
    }
}
