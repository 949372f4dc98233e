/*
 * Shared dashboard screen for environment sensor accessories. It binds the accessory delivered to
 * onValue, fills sensor cards and text views with readings, and opens detail screens when a card
 * is clicked. Subclasses implement registerListener and unregisterListener and call the protected
 * show methods from their data callbacks. Most show methods format a value and pass it to
 * updateCard with a unit symbol looked up by a sensor code; some also bind a QualityStandards
 * indicator. The same code string links a card's unit, its quality state and the history detail
 * opened for it, and listeners are added on bind and resume and removed on pause.
 */
package com.quavofen.ecogenie.ui.dashboard.omron;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.log.AppLog;
import app.ui.base.AccessoryFragment;
import app.ui.base.HistoryDetailFragment;
import app.util.DecimalMath;
import app.util.DialogHelper;
import app.util.UnitFormatter;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.omron.quality.QualityStandards;
import com.quavofen.ecogenie.ui.dashboard.widget.OmronSensorDataCard;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("DefaultLocale")
abstract class OmronFragmentBase<T extends NDAccessory> extends AccessoryFragment<T>
        implements NDAccessory.IStatusChangeListener, View.OnClickListener  {

    /**
     * Found in bindViews; null until the view is bound.
     */
    protected OmronSensorDataCard temperatureCard, humidityCard, lightCard, uvCard, pressureCard, noiseCard;
    protected OmronSensorDataCard eco2Card, etvocCard;
    protected TextView discomfortText, heatstrokeText, errorStatusText;
    protected TextView nameText, lastUpdateText, discomfortLevelText, heatstrokeLevelText;
    /**
     * The accessory from the latest onValue; may be null, and every lifecycle hook checks it
     * before use.
     */
    protected T boundAccessory;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Stores the accessory first, so that if no activity is attached yet, onResume can still
     * attach the listeners later.
     */
    private void bindAccessory(T accessory) {
        boundAccessory = accessory;
        if (getActivity() != null && boundAccessory != null) {
            boundAccessory.addStatusChangeListener(this);
            registerListener(boundAccessory);
        }
    }

    @Override
    protected void onValue(T value) {
        bindAccessory(value);
    }

    private void updateCard(OmronSensorDataCard card, String value, String unit) {
        // Readings can arrive after detach, and the context lookups below need an attached
        // fragment.
        if (!isAdded()) {
            return;
        }
        // A null unit becomes empty so String.format doesn't print the text "null" after the
        // value.
        if (unit == null) {
            unit = "";
        }
        // The template takes the value and then the unit, and the result is parsed as HTML.
        card.setValue(Html.fromHtml(String.format(
                getContext().getString(R.string.str_dashboard_card_omron_env_general_value),
                value,
                unit)));
        // Every card update also rewrites the shared last-update line with the current time, so it
        // shows when the newest reading of any card arrived.
        Date date = new Date(System.currentTimeMillis());
        String timeDate = String.format(getContext().
                        getString(R.string.str_dashboard_omron_last_update_time),
                dateFormat.format(date));
        lastUpdateText.setText(timeDate);
    }

    private void applyState(OmronSensorDataCard card, QualityStandards.QualityIndicator state) {
        if (!isAdded()) {
            return;
        }
        // The quality indicator draws itself into the card's state view.
        state.bindTo(card.getStateView());
    }

    private QualityStandards.QualityIndicator createState(String tag, float state) {
        return QualityStandards.create(getActivity(), tag, state);
    }

    protected void showHumidity(double humidity) {
        updateCard(humidityCard,
                String.valueOf(DecimalMath.roundHalfUp(humidity, 1)),
                UnitFormatter.getUnitSymbol("10"));
    }

    protected void showAmbientLight(int ambientLight) {
        updateCard(lightCard,
                String.valueOf(ambientLight),
                UnitFormatter.getUnitSymbol("fe10"));
    }

    protected void showPressure(double pressure) {
        // Math.round rounds half up to a whole number, so 1013.5 hPa-style input 1013.5 becomes
        // "1014".
        updateCard(pressureCard,
                String.valueOf(Math.round(pressure)),
                UnitFormatter.getUnitSymbol("de13"));
    }

    protected void showNoise(double noise) {
        noiseCard.setValue(String.valueOf(Math.round(noise)));
        updateCard(noiseCard,
                String.valueOf(Math.round(noise)),
                UnitFormatter.getUnitSymbol("fe12"));
        // Noise is the only reading among humidity, light, pressure, temperature and noise that
        // also gets a quality state, using the same code as its unit.
        applyState(noiseCard, createState("fe12", (float) noise));
    }

    protected void showTemperature(double temperature) {
        updateCard(temperatureCard,
                String.valueOf(DecimalMath.roundHalfUp(temperature, 1)),
                UnitFormatter.getUnitSymbol("11"));
    }

    protected void showUvIndex(double uvIndex) {
        // The double is rounded half up to an integer, so 2.5 shows as "3" with no unit; the
        // quality state below uses the unrounded value.
        BigDecimal bigDecimalValue = new BigDecimal(uvIndex).setScale(0, BigDecimal.ROUND_HALF_UP);
        updateCard(uvCard,
                String.valueOf(bigDecimalValue.intValue()),
                null);
        applyState(uvCard, createState("fe11", (float) uvIndex));
    }

    protected void showDiscomfort(double discomfort) {
        // Discomfort is shown as a rounded plain number, and its quality level goes to a separate
        // text view rather than a card.
        String value = String.valueOf(Math.round(discomfort));
        discomfortText.setText(value);
        createState("fe13", (float) discomfort).bindTo(discomfortLevelText);
    }

    protected void showHeatstroke(double heatstroke) {
        String value = String.valueOf(Math.round(heatstroke));
        String unit = UnitFormatter.getUnitSymbol("11");
        String unitFormat = String.format("%s %s", value, unit);
        // The text is "value unit", and the unit's position is found so a span can be attached to
        // it.
        int location = unitFormat.indexOf(unit);
        final float unitTextSize = 0.7f;
        SpannableString spannableString = new SpannableString(unitFormat);
        RelativeSizeSpan unitRelativeSizeSpan = new RelativeSizeSpan(unitTextSize);
        // A 0.7 relative-size span covers one character starting at the unit position, shrinking
        // it against the number.
        spannableString.setSpan(unitRelativeSizeSpan, location, location+1, 0);
        heatstrokeText.setText(spannableString);
        createState("fe14", (float) heatstroke).bindTo(heatstrokeLevelText);
    }

    protected void showErrorStatus(int error) {
        String errorFormat;
        // Code 0 shows the status label followed by the normal text; any other code shows the
        // label followed by the number, for example 5 gives the label then "5".
        if (error == 0) {
            errorFormat = String.format("%1$s%2$s",
                    getString(R.string.lab_val_stus),
                    getString(R.string.lab_val_nor));
        } else {
            errorFormat = String.format("%1$s%2$d",
                    getString(R.string.lab_val_stus),
                    error);
        }
        errorStatusText.setText(errorFormat);
    }

    protected void showEtvoc(int etvoc) {
        // The card is made visible on its first reading, because bindViews shows the eco2 and
        // etvoc cards up front only for NDOmronRbtSensor.
        etvocCard.setVisibility(View.VISIBLE);
        updateCard(etvocCard,
                String.valueOf(etvoc),
                UnitFormatter.getUnitSymbol("fe15"));
        applyState(etvocCard, createState("fe15", etvoc));
    }

    protected void showEco2(int eco2) {
        eco2Card.setVisibility(View.VISIBLE);
        updateCard(eco2Card,
                String.valueOf(eco2),
                UnitFormatter.getUnitSymbol("fe16"));
        applyState(eco2Card, createState("fe16", eco2));
    }

    /**
     * Adds the subclass's sensor data listener; bindAccessory and onResume call it with
     * boundAccessory.
     */
    abstract void registerListener(T accessory);

    /**
     * Removes the sensor data listener; onPause calls it with boundAccessory.
     */
    abstract void unregisterListener(T accessory);

    @Override
    public void onAccessoryDestroy(NDAccessory accessory) {

    }

    @Override
    public void onAccessoryInfoUpdated(NDAccessory accessory) {
        // The name is refreshed on every info update, and each update that finds the accessory
        // disconnected shows the empty-data dialog again, provided a context exists.
        nameText.setText(accessory.getName());
        if (!accessory.isConnected()) {
            if (getContext() != null) {
                try {
                    DialogHelper.createDialogFromResIds(getContext(), R.string.str_general_query_data_empty,
                            -1, null).show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_omron_main;
    }

    @Override
    public int getTitleResId() {
        return R.string.str_environmental_information;
    }

    @Override
    public void onClick(View v) {
        AppLog.debug("onClick(): " + v.getId());
        HistoryDetailFragment historyDetailFragment = null;
        // Each card id maps to the same code its unit uses; any other view id leaves the fragment
        // null and nothing opens.
        switch (v.getId()) {
            case R.id.card_temperature:
                historyDetailFragment = HistoryDetailFragment.newInstance(boundAccessory, "11");
                break;
            case R.id.card_humidity:
                historyDetailFragment = HistoryDetailFragment.newInstance(boundAccessory, "10");
                break;
            case R.id.card_light:
                historyDetailFragment = HistoryDetailFragment.newInstance(boundAccessory, "fe10");
                break;
            case R.id.card_air_pressure:
                historyDetailFragment = HistoryDetailFragment.newInstance(boundAccessory, "de13");
                break;
            case R.id.card_uv:
                historyDetailFragment = HistoryDetailFragment.newInstance(boundAccessory, "fe11");
                break;
            case R.id.card_noise:
                historyDetailFragment = HistoryDetailFragment.newInstance(boundAccessory, "fe12");
                break;
            case R.id.card_eco2:
                historyDetailFragment = HistoryDetailFragment.newInstance(boundAccessory, "fe16");
                break;
            case R.id.card_etvoc:
                historyDetailFragment = HistoryDetailFragment.newInstance(boundAccessory, "fe15");
                break;
            default:
                break;
        }
        // The detail screen is opened only when the host is a DashboardActivity.
        if (historyDetailFragment != null && getActivity() instanceof DashboardActivity) {
            DashboardActivity parentActivity = (DashboardActivity) getActivity();
            parentActivity.openFragment(historyDetailFragment);
        }
    }

    @Override
    public int[] getMenuItemIds() {
        return new int[] {R.id.dashboard_menu_info};
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dashboard_menu_info:
                // The help screen receives this fragment's service name and uses it to choose
                // which tags to list.
                OmronHelpFragment omronHelpFragment = new OmronHelpFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_name", this.getServiceName());
                omronHelpFragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).openFragment(omronHelpFragment);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing removes both listeners and onResume adds them back, so readings stop while the
        // fragment is in the background.
        if (boundAccessory != null) {
            boundAccessory.removeStatusChangeListener(this);
            unregisterListener(boundAccessory);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (boundAccessory != null){
            boundAccessory.addStatusChangeListener(this);
            registerListener(boundAccessory);
        }
    }

    @Override
    protected void bindViews(View view) {
        // The view ids used here are the same ones onClick switches on.
        temperatureCard = view.findViewById(R.id.card_temperature);
        humidityCard = view.findViewById(R.id.card_humidity);
        lightCard = view.findViewById(R.id.card_light);
        uvCard = view.findViewById(R.id.card_uv);
        pressureCard = view.findViewById(R.id.card_air_pressure);
        noiseCard = view.findViewById(R.id.card_noise);
        eco2Card = view.findViewById(R.id.card_eco2);
        etvocCard = view.findViewById(R.id.card_etvoc);

        temperatureCard.setOnClickListener(this);
        humidityCard.setOnClickListener(this);
        lightCard.setOnClickListener(this);
        pressureCard.setOnClickListener(this);
        uvCard.setOnClickListener(this);
        noiseCard.setOnClickListener(this);
        eco2Card.setOnClickListener(this);
        etvocCard.setOnClickListener(this);

        discomfortText = view.findViewById(R.id.textview_discomfort);
        heatstrokeText = view.findViewById(R.id.textview_heatstroke);
        errorStatusText = view.findViewById(R.id.textview_error_status);

        nameText = view.findViewById(R.id.fragment_dashboard_omron_name_tv);
        lastUpdateText = view.findViewById(R.id.textview_lastupdate);
        discomfortLevelText = view.findViewById(R.id.textview_discomfort_level);
        heatstrokeLevelText = view.findViewById(R.id.textview_heatstroke_level);

        // Placeholder "-" values are shown only if an accessory was already bound when the views
        // were created. For NDOmronRbtSensor, the eco2 and etvoc cards are shown and the UV card
        // is hidden.
        if (boundAccessory != null) {
            updateCard(temperatureCard, "-", UnitFormatter.getUnitSymbol("11"));
            updateCard(humidityCard, "-", UnitFormatter.getUnitSymbol("10"));
            updateCard(lightCard, "-", UnitFormatter.getUnitSymbol("fe10"));
            updateCard(pressureCard, "-", UnitFormatter.getUnitSymbol("de13"));
            updateCard(noiseCard, "-", UnitFormatter.getUnitSymbol("fe12"));
            if (boundAccessory instanceof NDOmronRbtSensor) {
                updateCard(eco2Card, "-", UnitFormatter.getUnitSymbol("fe16"));
                updateCard(etvocCard, "-", UnitFormatter.getUnitSymbol("fe15"));
                updateCard(uvCard, "-", UnitFormatter.getUnitSymbol("fe11"));
                eco2Card.setVisibility(View.VISIBLE);
                etvocCard.setVisibility(View.VISIBLE);
                uvCard.setVisibility(View.GONE);
            }
            // The last-update line also starts as a placeholder until the first reading arrives.
            String stringLastUpdate =
                    String.format(getContext().
                            getString(R.string.str_dashboard_omron_last_update_time), "-");
            lastUpdateText.setText(stringLastUpdate);
        }
    }
}
