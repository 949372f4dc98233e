/*
 * A scrollable full control panel for one air conditioner. updateTable pushes a reported config
 * into the power toggle, temperature arc, mode radios and fan toggles, and user actions on those
 * controls go to an AirConControlListener as key/value settings. The reported config is kept in
 * airConState and only updateTable replaces it, so each user value is compared against the latest
 * report and the screen settles only when the next config arrives. Temperatures travel as arc
 * progress offset by 16, and fan levels use the values 0, 3, 5 and 8. The scheduler entry is a
 * clickable text that only forwards the click.
 */
package com.quavofen.ecogenie.ui.beep.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.AppLog;
import app.util.HtmlUtil;

import com.quavofen.ecogenie.ui.beep.BeepAirConConfig;
import com.quavofen.ecogenie.ui.beep.BridleKeyMap;
import com.quavofen.nextenergy.R;
import com.triggertrap.seekarc.SeekArc;

/**
 * Full control panel. Each change goes out as onSettingChanged(key, value), and only when it
 * differs from the state last passed to updateTable.
 */
public class AirConControlView extends ScrollView implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

  /**
   * Keys sent are air-conditioner-power (1 or 0), air-conditioner-temperature,
   * air-conditioner-mode and air-conditioner-volume. The values are the raw codes this view uses.
   */
  public static interface AirConControlListener {

    public void onSettingChanged(String key, int value);

    public void onScheduleClick();
  }

  private ToggleButton powerToggle;

  private SeekArc temperatureArc;

  private TextView temperatureText;

  private RadioButton coolingRadio, heatingRadio, dryRadio, autoRadio, windRadio;

  private ToggleButton fanLevel1Toggle, fanLevel2Toggle, fanLevel3Toggle, fanAutoToggle;

  private AirConControlListener listener;

  /**
   * While null, every user action is dropped without a callback.
   */
  private BeepAirConConfig airConState;

  private TextView schedulerText;

  public AirConControlView(Context context) {
    this(context, null, 0);
  }

  /**
   * listener is assigned only after the chained constructors finish. Nothing can be sent before
   * then anyway, because airConState is still null.
   */
  public AirConControlView(Context context, AirConControlListener listener) {
    this(context);
    this.listener = listener;
  }

  public AirConControlView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = li.inflate(R.layout.view_air_con_control, null);

    powerToggle = view.findViewById(R.id.button_power);
    temperatureArc = view.findViewById(R.id.seekArc);
    temperatureText = view.findViewById(R.id.textview_temperature);
    coolingRadio = view.findViewById(R.id.radiobutton_cooling);
    heatingRadio = view.findViewById(R.id.radiobutton_heating);
    dryRadio = view.findViewById(R.id.radiobutton_dry);
    autoRadio = view.findViewById(R.id.radiobutton_auto);
    windRadio = view.findViewById(R.id.radiobutton_wind);

    fanLevel1Toggle = view.findViewById(R.id.button_fan_level1);
    fanLevel2Toggle = view.findViewById(R.id.button_fan_level2);
    fanLevel3Toggle = view.findViewById(R.id.button_fan_level3);
    fanAutoToggle = view.findViewById(R.id.button_fan_auto);

    // Add listeners
    powerToggle.setOnCheckedChangeListener(this);
    fanLevel1Toggle.setOnClickListener(this);
    fanLevel2Toggle.setOnClickListener(this);
    fanLevel3Toggle.setOnClickListener(this);
    fanAutoToggle.setOnClickListener(this);
    coolingRadio.setOnCheckedChangeListener(this);
    heatingRadio.setOnCheckedChangeListener(this);
    dryRadio.setOnCheckedChangeListener(this);
    autoRadio.setOnCheckedChangeListener(this);
    windRadio.setOnCheckedChangeListener(this);
    temperatureArc.setOnSeekArcChangeListener(new TemperatureSeekListener());

    schedulerText = view.findViewById(R.id.beep_aircon_scheduler);
    schedulerText.setOnClickListener(this);
    // The format string from resources receives the title and description as its two arguments,
    // and the result is parsed as HTML for the text.
    String html = String.format(context.getString(R.string.cdata_beep_control_scheduler_entry),
            context.getString(R.string.str_control_beep_scheduler_entry_title),
            context.getString(R.string.str_control_beep_scheduler_entry_desc));
    schedulerText.setText(HtmlUtil.fromHtml(html));

    addView(view);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Programmatic checks from updateTable also arrive here. Unchecked radio events are ignored,
    // so only the newly checked mode is considered.
    if (buttonView == powerToggle)
      togglePower(isChecked);
    else if (buttonView == autoRadio) {
      if (isChecked) {
        // Check whether the mode has been changed
        changeMode(0);
      }
    } else if (buttonView == coolingRadio) {
      if (isChecked)
        changeMode(1);
    } else if (buttonView == heatingRadio) {
      if (isChecked)
        changeMode(2);
    } else if (buttonView == dryRadio) {
      if (isChecked)
        changeMode(3);
    } else if (buttonView == windRadio) {
      if (isChecked)
        changeMode(4);
    }
  }

  /**
   * Fan toggles map to levels 3, 5 and 8, and auto maps to 0. The toggle's own checked state is
   * not read here, and setFanLevel sends only a level that differs from the reported one.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_fan_level1:
        setFanLevel(3);
        break;

      case R.id.button_fan_level2:
        setFanLevel(5);
        break;

      case R.id.button_fan_level3:
        setFanLevel(8);
        break;

      case R.id.button_fan_auto:
        setFanLevel(0);
        break;
      case R.id.beep_aircon_scheduler:
        if (listener != null)
          listener.onScheduleClick();
        break;
    }
  }

  /**
   * A null config keeps the prior state. airConState is replaced before the controls are updated,
   * so callbacks they fire compare against the reported state and send nothing back. A
   * NullPointerException, e.g. from a null keyMap, is logged and the UI is left as it was.
   */
  public void updateTable(BridleKeyMap keyMap) {
    try {
      BeepAirConConfig airConConfig = keyMap.getAirConConfig();

      if (airConConfig != null) {
        airConState = airConConfig;
        updateTemperature(airConConfig);
        updateModes(airConConfig);
        updateFanLevel(airConConfig);

        // The toggle's change event reaches togglePower, which sends nothing because airConState
        // already holds this value.
        powerToggle.setChecked(airConConfig.isPowerOn());
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
      AppLog.errorTagged("Beep", "AirConKeyTable::updateTable(): " + e.getMessage());
    }
  }

  /**
   * Mode codes are 0 auto, 1 cooling, 2 heating, 3 dry and 4 wind, matching onCheckedChanged and
   * updateModes.
   */
  private void changeMode(int newMode) {
    if (airConState != null && airConState.getMode() != newMode) {
      if (listener != null) {
        listener.onSettingChanged("air-conditioner-mode", newMode);
      }
    }
  }

  private void setFanLevel(int level) {
    if (airConState != null && airConState.getFanLevel() != level) {
      if (listener != null) {
        listener.onSettingChanged("air-conditioner-volume", level);
      }
    }
  }

  /**
   * Checks the radio for the reported mode, and an unknown code leaves every radio as it was.
   * Radios are enabled only while power is on, and a mode the config lacks is set to GONE so it
   * takes no space.
   */
  private void updateModes(BeepAirConConfig airConConfig) {
    int mode = airConConfig.getMode();
    boolean enabled = airConConfig.isPowerOn();

    switch (mode) {
      case 0:
        autoRadio.setChecked(true);
        break;
      case 1:
        coolingRadio.setChecked(true);
        break;
      case 2:
        heatingRadio.setChecked(true);
        break;
      case 3:
        dryRadio.setChecked(true);
        break;
      case 4:
        windRadio.setChecked(true);
        break;
      default:
        break;
    }

    coolingRadio.setEnabled(enabled);
    heatingRadio.setEnabled(enabled);
    dryRadio.setEnabled(enabled);
    autoRadio.setEnabled(enabled);
    windRadio.setEnabled(enabled);

    // Show only the modes the configuration supports
    coolingRadio.setVisibility(airConConfig.supportsCoolingMode() ? VISIBLE : GONE);
    heatingRadio.setVisibility(airConConfig.supportsHeatingMode() ? VISIBLE : GONE);
    dryRadio.setVisibility(airConConfig.supportsDryMode() ? VISIBLE : GONE);
    autoRadio.setVisibility(airConConfig.supportsAutoMode() ? VISIBLE : GONE);
    windRadio.setVisibility(airConConfig.supportsWindMode() ? VISIBLE : GONE);
  }

  private void updateTemperature(BeepAirConConfig airConConfig) {
    boolean enabled = airConConfig.supportsTemperature() && airConConfig.isPowerOn();

    temperatureText.setText(airConConfig.getTemperature() + Character.toString((char) 0x00B0));
    // Arc progress is the temperature minus 16, so 24 degrees becomes progress 8.
    // onStopTrackingTouch adds the 16 back.
    temperatureArc.setProgress(airConConfig.getTemperature() - 16);

    // Enabling needs both temperature support and power on. The progress color switches with it,
    // between one ARGB value for enabled and another for disabled.
    temperatureArc.setEnabled(enabled);

    if (enabled) {
      int dialColor = 0xFF29CB9C;
      temperatureArc.setProgressColor(dialColor);
    } else {
      int disabledColor = 0xFFD8D8D8;
      temperatureArc.setProgressColor(disabledColor);
    }
  }

  private void updateFanLevel(BeepAirConConfig airConConfig) {
    int level = airConConfig.getFanLevel();
    boolean enabled = airConConfig.isPowerOn();
    boolean supportsFanLevel = airConConfig.supportsFanLevel();

    // The toggles act as a bar: a level checks its own toggle and every lower one, so 5 checks
    // levels 1 and 2. Auto (0) checks only the auto toggle, and other values leave all toggles
    // unchanged.
    switch (level) {
      case 0:
        fanLevel1Toggle.setChecked(false);
        fanLevel2Toggle.setChecked(false);
        fanLevel3Toggle.setChecked(false);
        fanAutoToggle.setChecked(true);
        break;
      case 3:
        fanLevel1Toggle.setChecked(true);
        fanLevel2Toggle.setChecked(false);
        fanLevel3Toggle.setChecked(false);
        fanAutoToggle.setChecked(false);
        break;
      case 5:
        fanLevel1Toggle.setChecked(true);
        fanLevel2Toggle.setChecked(true);
        fanLevel3Toggle.setChecked(false);
        fanAutoToggle.setChecked(false);
        break;
      case 8:
        fanLevel1Toggle.setChecked(true);
        fanLevel2Toggle.setChecked(true);
        fanLevel3Toggle.setChecked(true);
        fanAutoToggle.setChecked(false);
        break;
      default:
        break;
    }

    // All four fan toggles require both power on and supportsFanLevel.
    fanLevel1Toggle.setEnabled(enabled && supportsFanLevel);
    fanLevel2Toggle.setEnabled(enabled && supportsFanLevel);
    fanLevel3Toggle.setEnabled(enabled && supportsFanLevel);
    fanAutoToggle.setEnabled(enabled && supportsFanLevel);
  }

  /**
   * Receives both user taps and the programmatic setChecked from updateTable. The comparison with
   * airConState sends only a real change, as 1 for on and 0 for off.
   */
  private void togglePower(boolean powerOn) {
    AppLog.debugTagged("Beep", "AirConKeyTable::togglePower(), " + powerOn);

    if (airConState != null && airConState.isPowerOn() != powerOn) {

      AppLog.debugTagged("Beep", "AirConKeyTable::(), " + powerOn + "/"
          + airConState.isPowerOn());

      if (listener != null) {
        listener.onSettingChanged("air-conditioner-power", (powerOn ? 1 : 0));
      }
    }
  }

  /**
   * Shows the chosen temperature live while dragging but sends it only when the touch ends, so one
   * drag produces at most one setting.
   */
  private class TemperatureSeekListener implements SeekArc.OnSeekArcChangeListener {

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
      // Example: progress 10 gives 26. It is sent only when a config is bound, it differs from the
      // reported temperature and a listener exists.
      int targetValue = seekArc.getProgress() + 16;

      AppLog.debugTagged("Beep", "SeekArcChangedListener::onStopTrackingTouch(): progress="
          + targetValue);

      if (airConState != null && airConState.getTemperature() != targetValue && listener != null) {
        listener.onSettingChanged("air-conditioner-temperature", targetValue);
      }
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

      // Only the label changes here. airConState keeps the reported value until the next
      // updateTable.
      int desiredTemp = 16 + progress;
      AirConControlView.this.temperatureText.setText(String.valueOf(desiredTemp)
          + Character.toString((char) 0x00B0));
    }
  }
}
