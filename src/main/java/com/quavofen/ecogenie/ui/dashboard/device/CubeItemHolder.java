/*
 * Renders a cube device row in the device list. The row shows an icon, a display name, a subtitle
 * that doubles as a firmware-update hint, a status icon and an error marker. showOfflineState
 * draws everything. applyPayload walks the update codes and redraws only the matching part.
 * setFirmwareHint switches the subtitle between the update notice in red and the item title in
 * light gray.
 */
package com.quavofen.ecogenie.ui.dashboard.device;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.item.CubeItem;
import com.quavofen.ecogenie.ui.dashboard.item.DashboardItem;
import com.quavofen.nextenergy.R;

import java.util.List;

public class CubeItemHolder extends DeviceItemHolder<CubeItem> {

    private TextView titleTv;
    private TextView subTitleTv;
    private ImageView iconImage;
    private ImageView optionIcon;
    private ImageView disconnectIcon;

    public CubeItemHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
        titleTv = itemView.findViewById(R.id.device_list_item_cube_title);
        subTitleTv = itemView.findViewById(R.id.device_list_item_cube_sub_title);
        iconImage = itemView.findViewById(R.id.device_list_item_cube_icon);
        optionIcon = itemView.findViewById(R.id.device_list_item_cube_option_icon);
        disconnectIcon = itemView.findViewById(R.id.device_list_item_cube_disconnect);
    }

    @Override
    public void showOfflineState() {
        bindTitleAndIcon();
        // The subtitle starts from the item's own update flag before the status parts are drawn.
        setFirmwareHint(getData().isUpdateAvailable());
        bindOptionAndDisconnect();
    }

    private void bindTitleAndIcon() {
        iconImage.setImageResource(getData().getIconRes());
        titleTv.setText(getData().getDisplayName());
    }

    private void bindOptionAndDisconnect() {
        optionIcon.setImageResource(getData().getStatus().getIconRes());
        // The disconnect marker is visible only for ERROR status and hidden for every other
        // status.
        disconnectIcon.setVisibility((getData().getStatus().equals(DashboardItem.ItemStatus.ERROR)) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyPayload(List<Integer> payload) {
        // Codes are handled in list order, so when 101 and 102 both appear, the later one decides
        // the subtitle; for example, [101, 102] ends with the plain title.
        for (int i = 0; i < payload.size(); ++i) {
            switch (payload.get(i)) {
                case 101:
                    setFirmwareHint(true);
                    break;
                case 102:
                    setFirmwareHint(false);
                    break;
                case 65528:
                    bindTitleAndIcon();
                    break;
                case 65534:
                    bindOptionAndDisconnect();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void bindData(CubeItem data) {
        super.bindData(data);
        itemView.setOnClickListener(this);
    }

    /**
     * Each branch reads the textColor attribute from a footnote style into a one-slot TypedArray.
     * It falls back to black if the style defines no color, and recycles the array after either
     * branch.
     */
    private void setFirmwareHint(boolean enabled) {
        TypedArray ta;
        if (enabled)
        {
            ta = subTitleTv.getContext().obtainStyledAttributes(R.style.Footnote_Red, new int[] { android.R.attr.textColor });
            subTitleTv.setTextColor(ta.getColor(0, Color.BLACK));
            subTitleTv.setText(R.string.str_settings_fw_update_available);
        } else
        {
            ta = subTitleTv.getContext().obtainStyledAttributes(R.style.Footnote_LightGray, new int[] { android.R.attr.textColor });
            subTitleTv.setTextColor(ta.getColor(0, Color.BLACK));
            // With no update pending, the subtitle returns to the item's title.
            subTitleTv.setText(getData().getTitle());
        }
        ta.recycle();
    }
}
