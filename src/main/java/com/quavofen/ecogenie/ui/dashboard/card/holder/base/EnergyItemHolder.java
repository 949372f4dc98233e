package com.quavofen.ecogenie.ui.dashboard.card.holder.base;

import android.view.View;
import android.view.ViewStub;

import androidx.recyclerview.widget.RecyclerView;

import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyBaseCard;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;

/**
 * Base for energy cards that have a data-incomplete panel inflated lazily from a ViewStub.
 * dataIncompletePanelId supplies the panel id and dataIncompleteStubId supplies the stub id.
 */
public abstract class EnergyItemHolder<DATA extends EnergyBaseCard> extends CardHolder<DATA> {

    private ViewStub dataIncompleteStub;
    private View dataIncompletePanel;

    public abstract int dataIncompletePanelId();

    public abstract int dataIncompleteStubId();

    public EnergyItemHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
    }

    @Override
    public void onConnected() {
        super.onConnected();

        // On connect, the panel is shown only when the data is neither loaded nor initialized.
        if (!getData().isLoaded() && !getData().isInitialized()) {
            showDataIncomplete(true);
        }
    }

    /**
     * Shows or hides the data incomplete panel, inflating it from its stub on first show.
     */
    protected void showDataIncomplete(boolean show) {
        int stubId = dataIncompleteStubId();
        int panelId = dataIncompletePanelId();

        // Both ids being zero or below means there is no such panel, so the call only logs.
        if (stubId <= 0 && panelId <= 0) {
            AppLog.debugTagged("EnergyBaseItemHolder", "Data incomplete view not initialized.");
            return;
        }

        dataIncompleteStub = getItemView().findViewById(dataIncompleteStubId());
        dataIncompletePanel = getItemView().findViewById(dataIncompletePanelId());

        if (show) {
            // A null panel means the stub has not been inflated yet. Hiding before the first
            // inflate does nothing.
            if (dataIncompletePanel == null) {
                dataIncompletePanel = dataIncompleteStub.inflate();
            }
            dataIncompletePanel.setVisibility(View.VISIBLE);
        } else {
            if(dataIncompletePanel != null) {
                dataIncompletePanel.setVisibility(View.GONE);
            }
        }
    }
}
