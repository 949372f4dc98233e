/*
 * Builds and binds dashboard card holders for a BaseRecyclerAdapter, picking a layout and a
 * CardHolder subclass from each view type. Every created holder gets the adapter itself as its
 * click listener, so card actions come back through it. A bind without payloads goes through
 * bindItem and then refreshFull on the holder. A bind with payloads hands each ThreadSafeList
 * batch to the holder's dispatchBatch. ControlCardAdapter reuses this binding but replaces the
 * holder mapping.
 */
package com.quavofen.ecogenie.ui.dashboard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.ecogenie.ui.dashboard.card.holder.EmptyCardHolder;
import com.quavofen.ecogenie.ui.dashboard.card.holder.base.BudgetCard;
import com.quavofen.ecogenie.ui.dashboard.card.holder.base.BudgetCardHolder;
import com.quavofen.ecogenie.ui.dashboard.card.holder.base.ConsumptionCard;
import com.quavofen.ecogenie.ui.dashboard.card.holder.base.ConsumptionCardHolder;
import com.quavofen.ecogenie.ui.dashboard.card.holder.base.SaleEnergyCard;
import com.quavofen.ecogenie.ui.dashboard.card.holder.base.SaleEnergySimpleCard;
import com.quavofen.ecogenie.ui.dashboard.card.battery.BatteryCardHolder;
import com.quavofen.ecogenie.ui.dashboard.card.holder.device.omron.OmronEnvCard;
import com.quavofen.ecogenie.ui.dashboard.card.holder.device.omron.OmronRbtCard;
import com.quavofen.ecogenie.ui.dashboard.card.holder.device.solar.SolarPowerCard;
import com.quavofen.ecogenie.ui.dashboard.card.holder.summary.BudgetSummaryHolder;
import com.quavofen.ecogenie.ui.dashboard.card.holder.summary.ConsumptionEuiHolder;
import com.quavofen.ecogenie.ui.dashboard.card.thermo.ThermoCardHolder;
import com.quavofen.ecogenie.ui.dashboard.card.waterheater.WaterHeaterCardHolder;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.quavofen.nextenergy.R;

import java.util.List;

public class CardListAdapter extends BaseRecyclerAdapter<CardHolder<BaseCardData>, BaseCardData> {

  @Override
  public CardHolder<BaseCardData> inflateViewHolder(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, int viewType) {
    View view;
    // Declared with the raw CardHolder type so each concrete holder can be assigned here and
    // returned as CardHolder<BaseCardData> without a cast in every case.
    CardHolder holder = null;
    // Several view types share one layout but get different holders: 4 and 14 both inflate the
    // sale-energy layout, 0, 13 and 101 the budget layout, 1, 12 and 100 the consumption layout,
    // and 3 and 7 a common layout. A view type with no case leaves holder null, so null is
    // returned and no listener is set.
    switch (viewType) {
      case -1:
        view = inflater.inflate(R.layout.dashboard_card_editor, parent, false);
        holder = new EmptyCardHolder(view, this);
        break;
      case 100:
        view = inflater.inflate(R.layout.dashboard_card_consumption, parent, false);
        holder = new ConsumptionEuiHolder(view, this);
        break;
      case 13:
        view = inflater.inflate(R.layout.dashboard_card_budget, parent, false);
        holder = new BudgetCardHolder(view, this);
        break;
      case 4:
        view = inflater.inflate(R.layout.dashboard_card_sale_energy, parent, false);
        holder = new SaleEnergySimpleCard(view, this);
        break;
      case 14:
        view = inflater.inflate(R.layout.dashboard_card_sale_energy, parent, false);
        holder = new SaleEnergyCard(view, this);
        break;
      case 101:
        view = inflater.inflate(R.layout.dashboard_card_budget, parent, false);
        holder = new BudgetSummaryHolder(view, this);
        break;
      case 3:
        view = inflater.inflate(R.layout.dashboard_card_omron_env, parent, false);
        holder = new OmronEnvCard(view, this);
        break;
      case 7:
        view = inflater.inflate(R.layout.dashboard_card_omron_env, parent, false);
        holder = new OmronRbtCard(view, this);
        break;
      case 1:
        view = inflater.inflate(R.layout.dashboard_card_consumption, parent, false);
        holder = new ConsumptionCard(view, this);
        break;
      case 0:
        view = inflater.inflate(R.layout.dashboard_card_budget, parent, false);
        holder = new BudgetCard(view, this);
        break;
      case 12:
        view = inflater.inflate(R.layout.dashboard_card_consumption, parent, false);
        holder = new ConsumptionCardHolder(view, this);
        break;
      case 11:
        view = inflater.inflate(R.layout.dashboard_card_solar_power, parent, false);
        holder = new SolarPowerCard(view, this);
        break;
      case 8:
        view = inflater.inflate(R.layout.dashboard_card_thermo, parent, false);
        holder = new ThermoCardHolder(view, this);
        break;
      case 10:
        view = inflater.inflate(R.layout.dashboard_card_storage_battery, parent, false);
        holder = new BatteryCardHolder(view, this);
        break;
      case 9:
        view = inflater.inflate(R.layout.dashboard_card_water_heater, parent, false);
        holder = new WaterHeaterCardHolder(view, this);
        break;
    }

    if (holder != null) {
      holder.setClickListener(this);
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(@NonNull CardHolder<BaseCardData> holder, int position) {
    // Full bind: bindItem from BaseRecyclerAdapter runs first, then refreshFull on the holder. The
    // payload path below also lands here when its payload list is empty.
    super.bindItem(holder, position);
    holder.refreshFull();
  }

  @Override
  public void onBindViewHolder(@NonNull CardHolder<BaseCardData> holder, int position,
      @NonNull List<Object> payloads) {
    // An empty payload list means RecyclerView wants a full bind, so the two-argument overload
    // handles it.
    if (payloads.isEmpty()) {
      onBindViewHolder(holder, position);
    } else {
      // Only ThreadSafeList payloads are acted on, and any other payload object is skipped, so a
      // change carrying only such payloads leaves the holder untouched. For each batch the holder
      // first receives the current item at this position, so dispatchBatch runs against that item.
      // With two batch payloads, setData and dispatchBatch each run twice.
      for (Object payload : payloads) {
        if (payload instanceof ThreadSafeList) {
          ThreadSafeList batch = (ThreadSafeList) payload;
          holder.setData((BaseCardData) getItems().get(position));
          holder.dispatchBatch(batch);
        }
      }
    }
  }
}
