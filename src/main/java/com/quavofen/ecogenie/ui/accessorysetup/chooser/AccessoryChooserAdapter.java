/*
 * Shows a list of new accessories by name in a RecyclerView and reports taps along with the tapped
 * accessory. Each row's view holder keeps the accessory last bound to it, so a click gives the
 * listener that accessory rather than a position. The listener field is read at click time, so
 * setting it after the adapter is attached still takes effect.
 */
package com.quavofen.ecogenie.ui.accessorysetup.chooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDNewAccessory;

import java.util.List;

public class AccessoryChooserAdapter extends RecyclerView.Adapter<AccessoryChooserAdapter.AccessoryViewHolder> {

    /**
     * Kept by reference, not copied, and read on every size and item lookup, so it must not be
     * null, and changes to it show up only after the adapter is notified.
     */
    private List<NDNewAccessory> accessories;
    private OnItemClickListener listener;

    public AccessoryChooserAdapter(List<NDNewAccessory> accessories) {
        this.accessories = accessories;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public class AccessoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private NDNewAccessory accessory;
        public TextView titleView;

        public AccessoryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.fragment_flow_set_smartmeter_choose_cube_recyclerview_item_tvTitle);
            itemView.setOnClickListener(this);
        }

        public NDNewAccessory getAccessory() {
            return accessory;
        }

        public void bind(NDNewAccessory accessory) {
            // Stored so that onClick reports this item. When a recycled holder is rebound for
            // another row, this value is replaced with that row's accessory.
            this.accessory = accessory;
            titleView.setText(accessory.name);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps made before any listener is set are ignored.
            if (listener != null) {
                listener.onItemClick(v, getAccessory());
            }
        }
    }

    @Override
    public AccessoryViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_flow_set_smartmeter_choose_cube_recyclerview_item, parent, false);
        return new AccessoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return accessories.size();
    }

    @Override
    public void onBindViewHolder(AccessoryViewHolder holder, int position) {
        // position comes from RecyclerView and stays below getItemCount, so the lookup stays
        // within the list.
        NDNewAccessory accessory = accessories.get(position);
        holder.bind(accessory);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, NDNewAccessory accessory);
    }
}
