/*
 * A compact air-conditioner panel that shows a bound BeepAirConConfig and turns presses into
 * ControlListener requests, without changing the stored config itself. bindState stores the config
 * and refreshUi redraws the texts, power switch and enabled states from it. Four checkboxes choose
 * which settings apply: the power checkbox gates the other three, and every checkbox change tells
 * the listener whether all four are checked. Button clicks read the bound config to work out the
 * next temperature, mode or fan level and send it, and do nothing until a config is bound.
 */
package com.quavofen.ecogenie.ui.beep.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.log.AppLog;
import com.quavofen.ecogenie.ui.beep.BeepAirConConfig;
import com.quavofen.nextenergy.R;

import java.util.Objects;

public class AirConControlCompact extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

  /**
   * Callbacks carry requested values only, and the widget waits for a new config through bindState
   * before showing them. onPowerSelected reports whether all four checkboxes are checked, not the
   * air conditioner's power.
   */
  public interface ControlListener {
    void onSwitchPowerSelected(boolean on);
    void onPowerSelected(boolean on);
    void onTemperatureSelected(int temperature);
    void onModeSelected(int mode);
    void onVolumeSelected(int level);
  }

  private ControlListener controlListener;

  private Switch powerSwitch;

  private ImageButton upButton, downButton;

  private Button modeButton, volumeButton;

  private CheckBox powerCheckBox, temperatureCheckBox, modeCheckBox, volumeCheckBox;

  private TextView temperatureText, modeText, volumeText;

  /**
   * Last config passed to bindState. While it is null, clicks and enabled-state updates do
   * nothing.
   */
  private BeepAirConConfig airConState;

  /**
   * The order the volume button cycles through. refreshUi labels the same four values, with 0
   * shown as auto.
   */
  private int[] fanLevels = { 0, 3, 5, 8 };
  
  public AirConControlCompact(Context context) {
    this(context, null);
  }

  public AirConControlCompact(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AirConControlCompact(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.beep_control_compact, null);

    powerSwitch = v.findViewById(R.id.switch_power);
    upButton = v.findViewById(R.id.button_up);
    downButton = v.findViewById(R.id.button_down);
    modeButton = v.findViewById(R.id.button_mode);
    volumeButton = v.findViewById(R.id.button_volume);

    powerCheckBox = v.findViewById(R.id.checkbox_power);
    temperatureCheckBox = v.findViewById(R.id.checkbox_temperature);
    modeCheckBox = v.findViewById(R.id.checkbox_mode);
    volumeCheckBox = v.findViewById(R.id.checkbox_volume);

    temperatureText = v.findViewById(R.id.textview_temperature);
    modeText = v.findViewById(R.id.textview_mode);
    volumeText = v.findViewById(R.id.textview_volume);

    // Add listeners
    powerSwitch.setOnCheckedChangeListener(this);
    upButton.setOnClickListener(this);
    downButton.setOnClickListener(this);
    modeButton.setOnClickListener(this);
    volumeButton.setOnClickListener(this);
    powerCheckBox.setOnCheckedChangeListener(this);
    temperatureCheckBox.setOnCheckedChangeListener(this);
    modeCheckBox.setOnCheckedChangeListener(this);
    volumeCheckBox.setOnCheckedChangeListener(this);

    addView(v);
  }

  public boolean isAllChecked() {
    return powerCheckBox.isChecked() && temperatureCheckBox.isChecked() &&
        modeCheckBox.isChecked() && volumeCheckBox.isChecked();
  }

  /**
   * A null model is ignored and the previous state stays on screen. airConState is replaced before
   * refreshUi runs, so the power switch change that refreshUi makes matches the stored state and
   * sends no power request back.
   */
  public void bindState(BeepAirConConfig model) {
    if (model != null) {
      airConState = model;
      refreshUi();
    }
  }

  /**
   * Unchecking powerCheckBox fires onCheckedChanged, which already calls
   * setSubOptionsEnabled(false). The direct call covers a box that was already unchecked, where
   * setChecked fires no event.
   */
  public void powerOff() {
    powerCheckBox.setChecked(false);
    setSubOptionsEnabled(false);
  }

  public void setControlListener(ControlListener listener) {
    this.controlListener = listener;
  }
  
  /**
   * Each setChecked(false) on a checked box fires onCheckedChanged and so another
   * notifyCheckStates call. Boxes that are already clear fire nothing.
   */
  private void setSubOptionsEnabled(boolean enabled) {
    // Clear check status when enable/disable sub options
    temperatureCheckBox.setChecked(false);
    modeCheckBox.setChecked(false);
    volumeCheckBox.setChecked(false);

    temperatureCheckBox.setEnabled(enabled);
    modeCheckBox.setEnabled(enabled);
    volumeCheckBox.setEnabled(enabled);
    
    updateEnabledStates(enabled);
  }

  /**
   * allSelected is the power checkbox state. A control is enabled only when that box is checked
   * and the config reports power on, and temperature and fan also need the config to support them.
   * Up and down also switch off at the 30 and 16 limits that onClick uses: at 30, with temperature
   * enabled, only down is enabled. With no bound config, the NullPointerException is caught and
   * every control keeps its previous enabled state.
   */
  private void updateEnabledStates(boolean allSelected) {
    try {
      Objects.requireNonNull(airConState);

      boolean enableTemperature = allSelected && airConState.isPowerOn()
          && airConState.supportsTemperature();
      boolean enableVolume = allSelected && airConState.isPowerOn()
          && airConState.supportsFanLevel();
      boolean enableMode = allSelected && airConState.isPowerOn();

      upButton.setEnabled(airConState.getTemperature() != 30 && enableTemperature);
      downButton.setEnabled(airConState.getTemperature() != 16 && enableTemperature);

      modeButton.setEnabled(enableMode);
      volumeButton.setEnabled(enableVolume);

      temperatureText.setEnabled(enableTemperature);
      modeText.setEnabled(enableMode);
      volumeText.setEnabled(enableVolume);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    AppLog.debugTagged("AirConControl", "onCheckedChanged()");

    switch (buttonView.getId()) {
      // Only a change that differs from the bound power state is forwarded. The programmatic
      // setChecked in refreshUi matches airConState, so it is dropped.
      case R.id.switch_power:
        if (controlListener != null && airConState != null
            && isChecked != airConState.isPowerOn())
          controlListener.onSwitchPowerSelected(isChecked);
        break;

      case R.id.checkbox_power:
          // The sub-boxes are cleared before the combined check state is reported.
          setSubOptionsEnabled(isChecked);
          notifyCheckStates();
        break;

      case R.id.checkbox_temperature:
        notifyCheckStates();
        break;

      case R.id.checkbox_mode:
        notifyCheckStates();
        break;

      case R.id.checkbox_volume:
        notifyCheckStates();
        break;

      default:
        break;
      }
    }

  /**
   * Sends true only when all four boxes are checked and false otherwise. Because it runs after
   * every checkbox change, the listener can get the same value several times in a row, for example
   * from the events that setSubOptionsEnabled(false) triggers.
   */
  private void notifyCheckStates() {
    if (controlListener == null)
      return;
    if (powerCheckBox.isChecked() && temperatureCheckBox.isChecked() && modeCheckBox.isChecked() && volumeCheckBox.isChecked()) {
      controlListener.onPowerSelected(true);
    } else {
      controlListener.onPowerSelected(false);
    }
  }

  @Override
  public void onClick(View v) {
      try {
        // Throws when no config is bound. The catch below logs it and no request is sent.
        Objects.requireNonNull(airConState);
        int maxTemperature = 30, minTemperature = 16;

        switch (v.getId()) {
          case R.id.button_up:
            if (controlListener != null) {
              // Example: a bound temperature of 29 gives 30, which is sent. At 30 the result is
              // 31, which is over the limit and only logged.
              int newTemperature = airConState.getTemperature() + 1;
              if (newTemperature <= maxTemperature)
                controlListener.onTemperatureSelected(newTemperature);
              else {
                AppLog.debugTagged("AirConControl",
                        "Max temperature limit: " + maxTemperature);
              }
            }
            break;

          case R.id.button_down:
              if (controlListener != null) {
                  int newTemperature = airConState.getTemperature() - 1;
                  if (newTemperature >= minTemperature)
                      controlListener.onTemperatureSelected(newTemperature);
                  else {
                      AppLog.debugTagged("AirConControl",
                              "Min temperature limit: " + minTemperature);
                  }
              }
            break;

          case R.id.button_mode:
            if (controlListener != null) {
              int newMode = airConState.getNextMode();
              controlListener.onModeSelected(newMode);
            }
            break;

          case R.id.button_volume:
            if (controlListener != null) {
              int newLevel = airConState.getFanLevel();

              // Finds the current level in fanLevels and sends the next one, wrapping at the end:
              // 0 to 3, 3 to 5, 5 to 8, and 8 (index 3) goes to index (3+1)%4 = 0, which is level
              // 0. A level not in the table matches nothing and sends nothing.
              for (int i = 0; i < fanLevels.length; ++i) {
                if (newLevel == fanLevels[i]) {
                  // Next list index
                  newLevel = fanLevels[(i + 1) % fanLevels.length];
                  controlListener.onVolumeSelected(newLevel);
                  break;
                }
              }
            }
            break;

            default:
                break;
        }
      } catch (Exception e) {
          AppLog.errorTagged("AirConControl", "onClick(): " + e.getMessage());
      }
  }

    /**
     * Relies on airConState being set. It is called only from bindState, after a non-null model is
     * stored.
     */
    private void refreshUi() {
      powerSwitch.setChecked(airConState.isPowerOn());
      temperatureText.setText(airConState.getTemperature() + Character.toString((char) 0x00B0));

      // Mode codes 0 to 4 map to the auto, cooling, heating, dry and wind labels. Any other code
      // shows empty text.
      switch (airConState.getMode()) {
        case 1:
          modeText.setText(R.string.str_control_aircon_cooling); break;
        case 2:
          modeText.setText(R.string.str_control_heating); break;
        case 3:
          modeText.setText(R.string.str_control_dry); break;
        case 4:
          modeText.setText(R.string.str_control_wind); break;
        case 0:
          modeText.setText(R.string.str_control_auto); break;
        default:
          modeText.setText(""); break;
      }

      AppLog.debugTagged("AirConControl", "updateUI(): Volume= " + airConState.getFanLevel());

      // Only the four fanLevels values get a label, with 0 shown as auto. Any other level shows
      // empty text.
      switch (airConState.getFanLevel()) {
        case 3: volumeText.setText(R.string.str_control_fan_level_1); break;
        case 5: volumeText.setText(R.string.str_control_fan_level_2); break;
        case 8: volumeText.setText(R.string.str_control_fan_level_3); break;
        case 0: volumeText.setText(R.string.str_control_auto); break;
        default: volumeText.setText(""); break;
      }

      // Enabled states follow the power checkbox, so a refresh does not enable controls the user
      // has not selected.
      updateEnabledStates(powerCheckBox.isChecked());
    }
  }
