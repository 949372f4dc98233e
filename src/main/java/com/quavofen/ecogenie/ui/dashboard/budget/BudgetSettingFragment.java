/*
 * Lets the user type a whole-number budget of up to six digits, save it through HemsApi.setBudget
 * or delete it through HemsApi.deleteBudget, and see the basic, used, remaining and last-month
 * fees next to it. onResume connects to a BackgroundViewModel LiveData, and the observer passes
 * that thread's Handler to the card data and registers this fragment as its listener. The card
 * data then calls onFeesUpdated or onChartsUpdated, whose totals are posted to uiHandler for
 * display. onPause undoes the registration, and isLocationRequired compares the typed value with
 * savedBudget to decide whether a discard dialog must be shown first.
 */
package com.quavofen.ecogenie.ui.dashboard.budget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.api.HemsApi;
import app.electricity.plan.RatePlan;
import app.log.AppLog;
import app.threads.BackgroundThread;
import app.threads.BackgroundViewModel;
import app.ui.base.CardFragment;
import app.util.CalendarHelper;
import app.util.DecimalMath;
import app.util.DialogHelper;
import app.util.FeeHelper;
import app.util.KeyboardUtils;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.TintableImageView;
import com.quavofen.ecogenie.widget.paging.ListItem;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BudgetSettingFragment extends CardFragment<EnergyCardData>
    implements ListItem.ItemPositionListener, EnergyCardData.ChartDataListener {
  private TextView basicFeeText;
  private TextView energyConsumptionText;
  private TextView usedFeeText;
  private TextView leftFeeText;
  private TextView lastMonthCostText;
  private TextView planText;
  /**
   * Reconnected in every onResume and its observers are removed in onPause, so only one
   * registration is active while the fragment is resumed.
   */
  LiveData<BackgroundThread> budgetLiveData;
  private StateDialogBuilder loadingDialog;
  /**
   * Handler of the background thread delivered by budgetLiveData; it is handed to the card data
   * while the fragment is resumed.
   */
  private Handler cardHandle;
  private EditText budgetInput;
  /**
   * Last budget known to be stored; -1 or any negative value means no budget is set.
   */
  private long savedBudget = -1;
  private TextView deleteButton;
  /**
   * Set only by the discard dialog's cancel button, so the next isLocationRequired call returns
   * false instead of prompting again.
   */
  private boolean exiting = false;
  /**
   * Suffix used by setFeeTextOrDash; loaded in onResume before the fee views are first written.
   */
  private String currencyUnit = "";
  /**
   * Created with the Looper of the constructing thread; fee and chart callbacks post their view
   * updates through it.
   */
  private Handler uiHandler = new Handler();

  @Override
  protected String getLogTag() {
    return "BudgetSetting";
  }

  @Override
  public String getServiceName() {
    return "BudgetSettingFragment";
  }

  @Override
  public int getLayoutResId() {
    return R.layout.fragment_dashboard_budget_setting;
  }

  @Override
  public int[] getMenuItemIds() {
    return new int[]{R.id.dashboard_menu_save};
  }

  @Override
  public int getTitleResId() {
    return R.string.str_dashboard_card_energy_saving_budget_button;
  }

  /**
   * Runs for each non-null emission: it fills the views first, then attaches the background
   * handler and registers this fragment as a listener so that fee and chart updates start
   * arriving.
   */
  Observer<BackgroundThread> budgetObserver = new Observer<BackgroundThread>() {
    @Override
    public void onChanged(BackgroundThread backgroundThread) {
      if (backgroundThread != null) {
        cardHandle = backgroundThread.getHandler();
        try {
          refreshViews();

          getCardData().setHandler(cardHandle);

          getCardData().addListener(BudgetSettingFragment.this);
          getCardData().setListener(BudgetSettingFragment.this);
          getCardData().setListening(true);
        } catch (CardDataException e) {
          e.printStackTrace();
        }
      }
    }
  };

  @SuppressLint("SimpleDateFormat")
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d");

  /**
   * Returns true when it has shown the discard dialog itself; otherwise defers to the superclass.
   * An empty input counts as -1, so with no saved budget and an empty field the values match. With
   * a saved 5000 and typed "4000" they differ and the dialog appears.
   */
  @Override
  public boolean isLocationRequired() {
    if (getActivity() != null) {
      KeyboardUtils.hideKeyboard(getActivity());
    }
    if (exiting) {
      return false;
    } else {
      long inputValue = -1;
      if (budgetInput.getText().toString().length() > 0) {
        inputValue = Long.parseLong(budgetInput.getText().toString());
      }

      if (savedBudget != inputValue) {
        showDiscardDialog();
        return true;
      } else {
        // Detached once the input matches what is saved, so no editor action reaches the input
        // while the superclass handles the request.
        budgetInput.setOnEditorActionListener(null);
        return super.isLocationRequired();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The save menu item is handled here and reported as consumed even when saving fails.
    if (item.getItemId() == R.id.dashboard_menu_save) {
      if (getActivity() != null) {
        KeyboardUtils.hideKeyboard(getActivity());
      }
      try {
        saveBudget();
      } catch (CardDataException e) {
        e.printStackTrace();
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    try {
      // Reverses the observer's setup: stops listening, drops the handler and unregisters this
      // fragment.
      if (getCardData() != null) {
        getCardData().setListening(false);
        getCardData().setHandler(null);
        getCardData().removeListener(this);
      }
    } catch (CardDataException e) {
      e.printStackTrace();
    }

    if (budgetLiveData != null) {
      budgetLiveData.removeObservers(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Load currency unit
    try {
      currencyUnit = getCardData().getUnitLabel();
      // With -1, both views show the dash form, e.g. "-- " plus the unit, until real values
      // arrive.
      setFeeText(usedFeeText, -1);
      setFeeText(leftFeeText, -1);
    } catch (CardDataException e) {
      e.printStackTrace();
    }

    budgetLiveData = ViewModelProviders.of(this).get(BackgroundViewModel.class).connect("budget_setting_fragment", true);
    budgetLiveData.observe(this, budgetObserver);
  }

  /**
   * The callback may arrive off the main thread, so the refresh is moved onto the UI thread and
   * skipped when the fragment is detached.
   */
  @Override
  public void onPositionChanged(int position) {
    if (isAdded() && getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            refreshViews();
          } catch (CardDataException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  @Override
  protected void bindViews(View view) {
    budgetInput = view.findViewById(R.id.fragment_budget_input_et);
    // show the typed digits as they are
    budgetInput.setTransformationMethod(new PasswordTransformationMethod() {
      @Override
      public CharSequence getTransformation(CharSequence source, View view) {
        return source;
      }
    });
    // Returning false leaves the key's default handling in place after focus is cleared and the
    // keyboard is hidden.
    budgetInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        budgetInput.clearFocus();
        if (getActivity() != null) {
          KeyboardUtils.hideKeyboard(getActivity());
        }
        return false;
      }
    });

    // The watcher is attached only while the field has focus. Because refreshViews writes the
    // field only when it is unfocused, those programmatic updates never trigger the remaining-fee
    // calculation.
    budgetInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          budgetInput.addTextChangedListener(inputWatcher);
        } else {
          budgetInput.removeTextChangedListener(inputWatcher);
        }
      }
    });

    // Six digits cap the value at 999999, which keeps Integer.parseInt in saveBudget and
    // refreshUsage within range.
    budgetInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    basicFeeText = view.findViewById(R.id.fragment_budget_basic_fee_tv);
    usedFeeText = view.findViewById(R.id.fragment_budget_used_fee_tv);
    leftFeeText = view.findViewById(R.id.fragment_budget_left_fee_tv);
    deleteButton = view.findViewById(R.id.fragment_budget_setting_delete_tv);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          deleteBudget();
        } catch (CardDataException e) {
          e.printStackTrace();
        }
      }
    });

    energyConsumptionText = view.findViewById(R.id.dashboard_card_budget_energy_consumption_tv);
    lastMonthCostText = view.findViewById(R.id.fragment_budget_setting_last_month_cost);
    planText = view.findViewById(R.id.fragment_budget_plan_tv);

    TintableImageView planDetail = view.findViewById(R.id.budget_setting_plan_model_detail);
    if (planDetail != null) {
      planDetail.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (getActivity() != null) {
            try {
              ((DashboardActivity) getActivity()).showFragment(
                  CardFragment.create(BudgetPlanDetailFragment.class, getCardData(), null));
            } catch (CardDataException e) {
              e.printStackTrace();
            }
          }
        }
      });
    }

    // Both date slots hold spaces until refreshUsage fills them in with the billing start and
    // today.
    String usageText = String.format(getResources().getString(R.string.str_dashboard_card_budget_energy_consumption), " ", " ");
    energyConsumptionText.setText(Html.fromHtml(usageText));
  }

  @Override
  protected void bindCard(EnergyCardData data) {
    if (data != null) {
      data.setListener(this);

      savedBudget = data.getBudget();
    }
  }


  /**
   * Reloads savedBudget from the card data. The field's text is left untouched while the user is
   * editing. The delete button is enabled only when a budget (a value of 0 or more) exists.
   */
  private void refreshViews() throws CardDataException {
    savedBudget = getCardData().getBudget();
    if (!budgetInput.isFocused()) {
      if (savedBudget >= 0) {
        budgetInput.setText(String.valueOf(savedBudget));
      } else {
        budgetInput.setText("");
        setFeeText(leftFeeText, -1);
      }
    }

    if (savedBudget >= 0) {
      deleteButton.setEnabled(true);
    } else {
      deleteButton.setEnabled(false);
    }

    double billAmt = getCardData().getTotalValue();
    // The card's total value becomes the basic fee, e.g. 1200.5 shows as "1200.50" plus the unit
    // label; inputWatcher later parses this text back.
    basicFeeText.setText(String.format(Locale.getDefault(), "%.2f %s", billAmt, getCardData().getUnitLabel()));

    String planModelName = "";
    // With no rate plan, the contact text is formatted with an empty plan name.
    if (getCardData().getRatePlan() != null) {
      planModelName = getCardData().getRatePlan().getMeterPlan().getLabel(getContext());
    }

    planText.setText(String.format(
        getString(R.string.str_dashboard_card_budget_plan_contact_text),
        planModelName
      ));
  }

  TextWatcher inputWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      try {
        long input = Long.parseLong(s.toString());
        // split out currency unit
        String sBasicFee = basicFeeText.getText().toString().split(" ")[0];
        String sUsedFee = usedFeeText.getText().toString().split(" ")[0];
        double basicFee;
        double usedFee;
        // "--" is the dash form written by setFeeTextOrDash for unknown values, so it counts as
        // zero here.
        if (sBasicFee.equals("--")) {
          basicFee = 0;
        } else {
          basicFee = Double.parseDouble(sBasicFee);
        }
        if (sUsedFee.equals("--")) {
          usedFee = 0;
        } else {
          usedFee = Double.parseDouble(sUsedFee);
        }
        double difference = 0;
        if (usedFee > 0) {
          difference = input - basicFee - usedFee;
        } else {
          difference = input - basicFee;
        }
        AppLog.debugTagged("BudgetSetting", "afterTextChanged: " + "left=" + difference);
        // Passing true lets a negative remainder, such as an overspent budget, be shown instead of
        // replaced by the dash.
        setFeeTextOrDash(leftFeeText, difference, true);
        setFeeText(usedFeeText, usedFee);
      } catch (Exception e) {
        e.printStackTrace();
        AppLog.debugTagged("BudgetSetting", "afterTextChanged() on cache exception e: " + e.toString());
        setFeeText(leftFeeText, -1);
      }
    }
  };

  private void saveBudget() throws CardDataException {
    // An empty field fails before the loading dialog is created, so there is nothing to dismiss.
    if (TextUtils.isEmpty(budgetInput.getText().toString())) {
      try {
        DialogHelper.createDialogFromResIds(getActivity(),
            R.string.str_dashboard_card_budget_save_fail, -1, null).show();
      } catch (DialogHelper.DialogException e) {
        e.printStackTrace();
      }
      return;
    }

    try {
      loadingDialog = DialogHelper.createOptionDialog(getActivity(), null, R.string.str_general_saving);
      loadingDialog.setTouchOutsideCancelable(false);
      // Back can cancel the saving dialog, but touches outside it cannot.
      loadingDialog.setCancelable(true);
      loadingDialog.show();
    } catch (DialogHelper.DialogException e) {
      e.printStackTrace();
    }

    final int budget = Integer.parseInt(budgetInput.getText().toString());
    if (getActivity() != null) {
      NDEnergyDevice energyDevice = getCardData().getDevice();
      String serviceType = energyDevice.getEnergyServiceType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL);
      String charType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL);

      // Without both identifiers for the cumulative-normal energy type, no request is sent, and
      // the loading dialog is closed before the failure dialog appears.
      if (null == serviceType || null == charType) {
        loadingDialog.dismissNow();
        try {
          DialogHelper.createDialogFromResIds(getActivity(),
              R.string.str_dashboard_card_budget_save_fail, -1, null).show();
        } catch (DialogHelper.DialogException e) {
          e.printStackTrace();
        }

        return;
      }

      HemsApi.setBudget(getActivity(), energyDevice, serviceType, charType, budget, new HemsApi.ApiCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
          try {
            // savedBudget is updated first so that the back press triggered by the success dialog
            // finds the input unchanged and does not show the discard dialog.
            savedBudget = budget;
            getCardData().setBudget(budget);
          } catch (CardDataException e) {
            e.printStackTrace();
          }

          loadingDialog.dismissNow();

          try {
            DialogHelper.createDialogFromResIds(getActivity(),
                R.string.success, -1, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null) {
                      getActivity().onBackPressed();
                    }
                  }
                }).show();
          } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(Throwable e, int errorCode) {
          AppLog.errorTagged("BudgetSetting", "setBudget Error: " + e.getMessage());
          e.printStackTrace();

          loadingDialog.dismissNow();
          try {
            DialogHelper.createDialogFromResIds(getActivity(),
                R.string.str_dashboard_card_budget_save_fail, -1, null).show();
          } catch (DialogHelper.DialogException e1) {
            e1.printStackTrace();
          }
        }
      });
    }
  }

  private void deleteBudget() throws CardDataException {
    // Clearing focus detaches inputWatcher and lets refreshViews rewrite the field after the
    // delete.
    budgetInput.clearFocus();
    try {
      loadingDialog = DialogHelper.createOptionDialog(getActivity(), null, R.string.str_general_delete);
      loadingDialog.setTouchOutsideCancelable(false);
      // Unlike saving, deletion cannot be cancelled from the dialog.
      loadingDialog.setCancelable(false);
      loadingDialog.show();
    } catch (DialogHelper.DialogException e) {
      e.printStackTrace();
    }

    if (getActivity() != null) {
      HemsApi.deleteBudget(getActivity(), getCardData().getDevice(), new HemsApi.ApiCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
          try {
            // The card data is reset before the success dialog. The views are refreshed from it
            // whether the dialog is confirmed or cancelled.
            getCardData().reset();
          } catch (CardDataException e) {
            e.printStackTrace();
          }

          loadingDialog.dismissNow();

          try {
            AlertDialog dialog = DialogHelper.createDialogFromResIds(getActivity(),
                R.string.str_dashboard_card_budget_delete_success, -1, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    try {
                      refreshViews();
                    } catch (CardDataException e) {
                      e.printStackTrace();
                    }
                  }
                });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                try {
                  refreshViews();
                } catch (CardDataException e) {
                  e.printStackTrace();
                }
              }
            });
            dialog.show();
          } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(Throwable e, int errorCode) {
          AppLog.errorTagged("BudgetSetting", "setBudget Error: " + e.getMessage());
          e.printStackTrace();

          loadingDialog.dismissNow();
          try {
            DialogHelper.createDialogFromResIds(getActivity(),
                R.string.str_dashboard_card_budget_delete_fail, -1, null).show();
          } catch (DialogHelper.DialogException e1) {
            e1.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * The save button reuses saveBudget, which goes back on success. The cancel button marks the
   * screen as exiting and goes back, so isLocationRequired then lets the exit through without a
   * second prompt.
   */
  private void showDiscardDialog() {
    exiting = false;
    try {
      DialogHelper.createDialogWithButtonIds(getActivity(), R.string.warning_discard,
          R.string.save, R.string.str_general_cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                saveBudget();
              } catch (CardDataException e) {
                e.printStackTrace();
              }
            }
          }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              exiting = true;
              budgetInput.setOnEditorActionListener(null);
              if (getActivity() != null) {
                getActivity().onBackPressed();
              }
            }
          }).show();
    } catch (DialogHelper.DialogException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onFeesUpdated(List<FeeHelper.FeeEntry> priceHistory, List<FeeHelper.FeeEntry> billPriceHistory) {
    try {
      long firstDataTimestamp = EnergyDataCache.getInstance(getContext()).getFirstDataTimestamp(
          getCardData().getGatewayId(), getCardData().getDeviceId(), false);
      // Index 1 holds the end bound of the previous billing period, which is derived from the
      // plan's billing day.
      List<Long> previousMonthBounds = CalendarHelper.getPreviousMonthBounds(getCardData().getRatePlan().getBillingDay());
      RatePlan ratePlan = getCardData().getRatePlan();
      double billingPeriodTotal = 0.0;
      // firstDataTimestamp covers the end time of the lastBillingPeriod,
      // consequently, lastBillingPeriod has complete data.
      if (previousMonthBounds.get(1) < firstDataTimestamp) {
        billingPeriodTotal = -1.0;
      } else {
        for (FeeHelper.FeeEntry entry : billPriceHistory) {
          billingPeriodTotal += entry.getFee();
        }
      }
      showLastMonthFee(billingPeriodTotal, ratePlan);

      double feeTotal = 0.0;
      for (FeeHelper.FeeEntry entry : priceHistory) {
        feeTotal += entry.getFee();
      }
      refreshUsage(feeTotal, ratePlan);
    } catch (CardDataException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onChartsUpdated(List<ConsumptionChart.DataPoint> consumptionHistory, List<ConsumptionChart.DataPoint> billConsumptionHistory) {
    try {
      long firstDataTimestamp = EnergyDataCache.getInstance(getContext()).getFirstDataTimestamp(
          getCardData().getGatewayId(), getCardData().getDeviceId(), false);
      List<Long> previousMonthBounds = CalendarHelper.getPreviousMonthBounds(getCardData().getRatePlan().getBillingDay());
      RatePlan ratePlan = getCardData().getRatePlan();
      double billingPeriodTotal = 0.0;
      // firstDataTimestamp covers the end time of the lastBillingPeriod,
      // consequently, lastBillingPeriod has complete data.
      if (previousMonthBounds.get(1) < firstDataTimestamp) {
        billingPeriodTotal = -1.0;
      } else {
        for (ConsumptionChart.DataPoint dp : billConsumptionHistory) {
          if (dp.getSecondarySum() >= 0) {
            billingPeriodTotal += dp.getSecondarySum();
          }
        }
      }
      showLastMonthFee(billingPeriodTotal, ratePlan);

      double usageTotal = 0.0;
      for (ConsumptionChart.DataPoint dp: consumptionHistory) {
        if (dp.getSecondarySum() >= 0) {
          usageTotal += dp.getSecondarySum();
        }
      }
      refreshUsage(usageTotal, ratePlan);
    } catch (CardDataException e) {
      e.printStackTrace();
    }
  }

  /**
   * Nothing is posted when there is no plan. Otherwise the date range, used fee, remaining fee and
   * delete button are all updated on uiHandler's thread.
   */
  private void refreshUsage(final double usage, final RatePlan plan) {
    if (plan != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // The period start is the plan's billing day applied to the current time, shown as M/d
          // next to today's date.
          Calendar billingCal = CalendarHelper.getMonthDayCalendar(System.currentTimeMillis(), plan.getBillingDay());
          String usageText = String.format(getResources().getString(R.string.str_dashboard_card_budget_energy_consumption),
              dateFormat.format(billingCal.getTimeInMillis()), dateFormat.format(System.currentTimeMillis()));
          energyConsumptionText.setText(Html.fromHtml(usageText));

          double usageTotal = usage;
          // The used fee is displayed before clamping, so a negative total shows the dash while
          // counting as zero in the subtraction below.
          setFeeText(usedFeeText, usageTotal);
          if (usageTotal < 0) {
            usageTotal = 0.0;
          }

          String input = budgetInput.getText().toString();
          try {
            int budget = Integer.parseInt(input);
            // Remaining = budget - (usage + current step used fee), rounded half up to two
            // decimals. Example: 5000 - (800.5 + 1200) = 2999.50. The value is shown even when
            // negative.
            setFeeTextOrDash(leftFeeText, DecimalMath.roundHalfUp(budget - (usageTotal + plan.getCurrentStep().getUsedFee()), 2), true);
          } catch (Exception e) {
            setFeeText(leftFeeText, -1);
          }

          if (savedBudget >= 0) {
            deleteButton.setEnabled(true);
          } else {
            deleteButton.setEnabled(false);
          }
        }
      });
    }
  }

  /**
   * Any negative fee is shown as the dash form, which callers use for unknown values.
   */
  private void setFeeText(TextView textView, double fee) {
    setFeeTextOrDash(textView, fee, false);
  }

  private void setFeeTextOrDash(TextView textView, double fee, boolean isBudgetView) {
    if (fee >= 0 || isBudgetView) {
      textView.setText(String.format(Locale.getDefault(), "%.2f %s", fee, currencyUnit));
    } else {
      textView.setText(String.format("-- %s", currencyUnit));
    }
  }

  /**
   * The plan and the fee are checked on the posting thread at run time. Example: 900 last month
   * plus a total value of 1200 shows "2100.00"; a -1 fee or a missing plan shows the dash.
   */
  private void showLastMonthFee(double lastMonthFee, RatePlan plan) {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        if (plan != null && lastMonthFee >= 0) {
          try {
            AppLog.debugTagged("BudgetSetting", "refreshLastMonthFee(): " + lastMonthFee + "+" + getCardData().getTotalValue());
            setFeeText(lastMonthCostText, lastMonthFee + getCardData().getTotalValue());
          } catch (CardDataException e) {
            e.printStackTrace();
          }
        } else {
          setFeeText(lastMonthCostText, -1);
        }
      }
    });
  }
}
