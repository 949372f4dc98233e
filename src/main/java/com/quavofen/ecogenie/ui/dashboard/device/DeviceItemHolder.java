/*
 * Base holder for device-list rows whose items are diff-list entries. bindData stores the item and
 * registers the holder as its position listener. When the item later reports a change,
 * onPositionChanged posts an adapter notification that carries the given position as its payload
 * object. onPayloadChanged receives a list of integer codes. A 65535 code first triggers a full
 * redraw through showOfflineState, and then the whole list always goes to the subclass's
 * applyPayload. Clicks are forwarded to an optional listener along with the row's adapter position
 * and item.
 */
package com.quavofen.ecogenie.ui.dashboard.device;

import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.ecogenie.widget.listener.LegacyItemListener;

import java.util.List;

public abstract class DeviceItemHolder<T extends DiffListController.DiffItem> extends RecyclerView.ViewHolder implements View.OnClickListener, DiffListController.DiffItem.PositionListener {

    private RecyclerView.Adapter adapter;
    /**
     * A Handler built with no arguments is tied to the looper of the thread that constructs the
     * holder, so posted work runs on that thread.
     */
    private Handler handler = new Handler();
    private T data;
    private LegacyItemListener clickListener;

    public DeviceItemHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView);
        this.adapter = adapter;
    }

    public T getData() {
        return data;
    }

    @Override
    public void onPositionChanged(final int position) {
        // The notification is posted rather than made directly, and it reads getAdapterPosition()
        // at run time, not when the change was reported.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemChanged(getAdapterPosition(), position);
            }
        });
    }

    public void onClick(View view) {
        // Clicks are dropped when no listener has been set.
        if (clickListener != null) {
            clickListener.onItemAction(getAdapterPosition(), getData(), view);
        }
    }

    public abstract void showOfflineState();

    public abstract void applyPayload(List<Integer> payload);

    public void bindData(T data) {
        this.data = data;
        // Registering here links the item back to this holder; binding a different item registers
        // this holder with that one as well.
        data.setListener(this);
    }

    public void setClickListener(LegacyItemListener clickListener) {
        this.clickListener = clickListener;
    }

    public void onPayloadChanged(List<Integer> payload) {
        // 65535 triggers a full rebind, at most once per payload list
        for (Integer i : payload) {
            if (i == 65535) {
                showOfflineState();
                break;
            }
        }
        // applyPayload receives the full list, including any 65535 entry. For [65535, 101], the
        // row is first fully redrawn and then code 101 is applied.
        applyPayload(payload);
    }
}
