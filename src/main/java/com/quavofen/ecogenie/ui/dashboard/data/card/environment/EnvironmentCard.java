package com.quavofen.ecogenie.ui.dashboard.data.card.environment;

import android.content.Context;

import app.util.DecimalMath;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.Locale;

/**
 * Base card for a sensor that reports temperature, humidity and discomfort index. Each value
 * starts at the -65535.0 marker, and the text getters show "--" until a reading arrives.
 */
public abstract class EnvironmentCard<DATA extends EnvironmentCard, T extends NDAccessory> extends BaseCardData<DATA,T> implements NDAccessory.IStatusChangeListener {

    // The property to hold the temperature value (-65535.0 while unknown)
    private double temperature = -65535.0;

    // The property to hold the humidity value (-65535.0 while unknown)
    private double humidity = -65535.0;

    // The property to hold the discomfort index value (-65535.0 while unknown)
    private double discomfortIndex = -65535.0;

    /**
     * Creates a new EnvironmentCard object.
     * @param context The context
     * @param accessoryType The accessory type
     * @param host The gateway hosting the accessory
     * @param accessoryId The id of the accessory in the given gateway
     */
    public EnvironmentCard(Context context, int accessoryType, GenericNDGateway host, String accessoryId) {
        super(context, accessoryType, host, accessoryId);
    }

    /**
     * Sets the given humidity value.
     * @param humidity The humidity value
     */
    protected void setHumidity(double humidity) {
        // The code sent here must match the one hasChanged emits for humidity (801).
        // markInitialized runs after the notification.
        this.humidity = humidity;
        notifyAdapter(801);
        markInitialized();
    }

    @Override
    public void onAccessoryInfoUpdated(NDAccessory updatedAccessory) {
        super.onAccessoryInfoUpdated(updatedAccessory);
        // notifyNameChanged ignores the name and only posts 65528, which is followed by the
        // generic notification.
        notifyNameChanged(updatedAccessory.getName());
    }

    /**
     * Gets the current discomfort index value.
     * @return The value
     */
    public double getDiscomfortIndex() {
        return this.discomfortIndex;
    }

    /**
     * Gets the current humidity value.
     * @return The value in string format
     */
    public String getHumidityText() {
        if (humidity != -65535.0) {
            AppLog.debugTagged("testvalue", "Humidity: " + humidity);
            // Rounds half up to a whole number before formatting, e.g. 64.5 shows "65" and 64.4
            // shows "64".
            return String.format(Locale.getDefault(), "%.0f", DecimalMath.roundHalfUp(humidity, 0));
        } else {
            return "--";
        }
    }

    /**
     * Gets the name of the sensor.
     * @return The name
     */
    public String getSensorName() {
        return getAccessoryName();
    }

    /**
     * Gets the current temperature value.
     * @return The value in string format
     */
    public String getTemperatureText() {
        if (temperature != -65535.0) {
            AppLog.debugTagged("testvalue", "Temperature: " + temperature);
            return String.format(Locale.getDefault(), "%.0f", DecimalMath.roundHalfUp(temperature, 0));
        } else {
            return "--";
        }
    }

    /**
     * Sets the given discomfort index value.
     * @param discomfortIndex The discomfort index value
     */
    protected void setDiscomfortIndex(double discomfortIndex) {
        this.discomfortIndex = discomfortIndex;
        notifyAdapter(803);
        markInitialized();
    }

    /**
     * Called when sensor's name has changed.
     * @param name The name of the sensor
     */
    protected void notifyNameChanged(String name) {
        notifyAdapter(65528);
    }

    /**
     * Sets the given temperature value.
     * @param temperature The temperature value
     */
    protected void setTemperature(double temperature) {
        this.temperature = temperature;
        notifyAdapter(802);
        markInitialized();
    }

    // Every notification is followed by a generic data notification
    @Override
    public void notifyAdapter(int status) {
        // The specific status is sent first and 65531 after it, so every setter produces two
        // notifications.
        super.notifyAdapter(status);
        super.notifyAdapter(65531);
    }

    /**
     * Gets the text description of the given discomfort index value.
     * @return The description
     */
    public static String getDiscomfortDescription(Context context, double discomfortIndex) {
        // Bands include their lower bound, e.g. 80.0 is "hot" and 79.9 is "warm". Any negative
        // value, including the -65535.0 unknown marker, falls through to "N/A".
        if (discomfortIndex >= 85.0) {
            return context.getResources().getString(R.string.str_discomfort_index_description_heat);
        } else if (discomfortIndex >= 80.0) { // 80-84.9
            return context.getResources().getString(R.string.str_discomfort_index_description_hot);
        } else if (discomfortIndex >= 75.0) { // 75-79.9
            return context.getResources().getString(R.string.str_discomfort_index_description_warm);
        } else if (discomfortIndex >= 70.0) { // 70-74.9
            return context.getResources().getString(R.string.str_discomfort_index_description_mild);
        } else if (discomfortIndex >= 65.0) { // 65-69.9
            return context.getResources().getString(R.string.str_discomfort_index_description_cool);
        } else if (discomfortIndex >= 60.0) { // 60-64.9
            return context.getResources().getString(R.string.str_discomfort_index_description_normal);
        } else if (discomfortIndex >= 55.0) { // 55-59.9
            return context.getResources().getString(R.string.str_discomfort_index_description_chilly);
        } else if (discomfortIndex >= 0.0) { // < 55
            return context.getResources().getString(R.string.str_discomfort_index_description_cold);
        }

        return "N/A";
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getChangePayload(DATA oldItem, DATA newItem) {
        // The first payload is always the base change result. Codes are appended only for values
        // that differ.
        ThreadSafeList<Object> payloads = new ThreadSafeList<>();
        payloads.add(computeChanges(oldItem, newItem));
        if (oldItem.getDiscomfortIndex() != newItem.getDiscomfortIndex()) {
            payloads.add(803);
        }
        // Humidity and temperature are compared by their displayed text, so 23.2 and 23.4 both
        // read "23" and add no payload. The discomfort index is compared as a raw double.
        if (!oldItem.getHumidityText().equals(newItem.getHumidityText())) {
            payloads.add(801);
        }
        if (!oldItem.getTemperatureText().equals(newItem.getTemperatureText())) {
            payloads.add(802);
        }
        return payloads;
    }

    @Override
    public boolean areContentsTheSame(DATA oldItem, DATA newItem) {
        // Uses the same comparisons as hasChanged, so both agree on when a card is unchanged.
        return !isContentChanged(oldItem, newItem) &&
                oldItem.getDiscomfortIndex() == newItem.getDiscomfortIndex() &&
                oldItem.getHumidityText().equals(newItem.getHumidityText()) &&
                oldItem.getTemperatureText().equals(newItem.getTemperatureText());
    }
}
