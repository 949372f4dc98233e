/*
 * Lets the user pick one of their associated gateways and link it to the remote setup service. On
 * resume it observes a background-thread LiveData. When a handler arrives, it loads the associated
 * gateways, filters them through FenrirenApi.syncGateways and ServiceAreaManager, and refills the
 * list. Picking an item connects the gateway if needed and waits for onInitAccessoryList, which
 * sets the data-post URI; linkService then loads the schema, adds the setup info, links it and
 * uploads. One loadingDialog, replaced by each showLoadingDialog call, shows progress and outcome
 * by state id, and onButtonClick routes retries by the same ids. setSetupInfo must be called
 * before a gateway is picked, since onInitAccessoryList and linkService read setupInfo.
 */
package app.fenriren.signin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.client.account.sync.ServiceAreaManager;
import app.account.session.UserAccountManager;
import app.analytics.AnalyticsTracker;
import app.api.ApiCallback;
import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.log.DiagnosticsReport;
import app.fenriren.FenrirenApi;
import app.threads.BackgroundThread;
import app.threads.BackgroundViewModel;
import app.util.ApplicationHelper;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.cubechooser.CubeChooserAdapter;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.fenriren.ui.setup.data.FenrirenSetupInfo;
import com.fenriren.ui.setup.data.SetupManager;
import com.fenriren.ui.wizard.activity.FenrirenSetupWizardActivity;
import com.mirilin.lib.NDContext;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.List;

public class FenrirenSelectGatewayFragment extends FenrirenSetupBaseFragment implements
    CubeChooserAdapter.ItemClickListener,
    View.OnClickListener, StateDialogBuilder.StateListener, NDGateway.IAccessoriesChangeListener {

  private RecyclerView gatewayList;
  /**
   * The adapter is built on this same list object in onViewInflated, so syncFenrirenGateway clears
   * and refills it in place.
   */
  private List<CubeChooserAdapter.GatewayItem> candidates = new ArrayList<>();

  private ImageView skipButton;
  /**
   * Replaced by every showLoadingDialog call. The gateway and setup callbacks below dereference
   * it, so a dialog must have been shown first.
   */
  private StateDialogBuilder loadingDialog;
  private AnalyticsTracker analytics;
  private FenrirenSetupInfo setupInfo;

  /**
   * Set by an item click; later read by the retry paths, and by listener removal on timeout and in
   * onDestroy.
   */
  private NDGateway selectedGateway;

  /**
   * Obtained again on every onResume and released in onPause.
   */
  private LiveData<BackgroundThread> cubeLiveData;

  /**
   * Acts only once a non-null handler exists. Each delivery reloads the gateways and opens a new
   * loading dialog.
   */
  private Observer<BackgroundThread> cubeObserver = new Observer<BackgroundThread>() {
        @Override
        public void onChanged(BackgroundThread backgroundThread) {
            if (backgroundThread != null && backgroundThread.getHandler() != null) {
                syncFenrirenGateway(backgroundThread.getHandler());
            }
        }
  };

  /**
   * DialogStates for Loading Cubes
   */
  // State ids: 0 progress, 1 linked, 10 link failed, 11 server error, 12 timeout, 13 connection lost, 14 unauthorized.
  private StateDialogBuilder.DialogState[] dialogStates = new StateDialogBuilder.DialogState[6];

  {
    // This instance initializer runs before the constructor body, so the array is full before any
    // dialog registers it.
    StateDialogBuilder.DialogState linkedState = new StateDialogBuilder.DialogState();
    linkedState.setId(1);
    linkedState.setCancelable(false);
    linkedState.setMessageRes(R.string.str_fenriren_select_gateway_loading_message_success);
    linkedState.setPositiveRes(R.string.str_general_ok);
    dialogStates[0] = linkedState;

    StateDialogBuilder.DialogState errorState = new StateDialogBuilder.DialogState();
    errorState.setId(13);
    errorState.setCancelable(false);
    errorState.setMessageRes(R.string.str_fenriren_select_gateway_loading_error_lost_gateway);
    errorState.setPositiveRes(R.string.str_general_ok);
    dialogStates[1] = errorState;

    StateDialogBuilder.DialogState noServerState = new StateDialogBuilder.DialogState();
    noServerState.setId(11);
    noServerState.setCancelable(false);
    noServerState.setMessageRes(R.string.str_fenriren_select_gateway_loading_error_no_server);
    noServerState.setPositiveRes(R.string.str_general_ok);
    noServerState.setNegativeRes(R.string.str_general_retry);
    dialogStates[2] = noServerState;

    StateDialogBuilder.DialogState unauthorizedState = new StateDialogBuilder.DialogState();
    unauthorizedState.setId(14);
    unauthorizedState.setCancelable(false);
    unauthorizedState.setMessageRes(R.string.str_fenriren_select_gateway_loading_message_fail);
    unauthorizedState.setPositiveRes(R.string.str_general_ok);
    dialogStates[3] = unauthorizedState;

    StateDialogBuilder.DialogState timeoutState = new StateDialogBuilder.DialogState();
    timeoutState.setId(12);
    timeoutState.setCancelable(false);
    timeoutState.setMessageRes(R.string.str_fenriren_select_gateway_loading_error_no_wifi);
    timeoutState.setPositiveRes(R.string.str_general_ok);
    dialogStates[4] = timeoutState;

    StateDialogBuilder.DialogState progressState = new StateDialogBuilder.DialogState();
    progressState.setId(0);
    progressState.setMessageRes(R.string.connectingwith_fenriren);
    // The progress state is the only cancelable one; every result state needs a button press.
    progressState.setCancelable(true);
    dialogStates[5] = progressState;
  }

  public FenrirenSelectGatewayFragment() {
  }

  @Override
  public String getServiceName() {
    return "fenriren selectgateway";
  }

  @Override
  public int getLayoutResId() {
    return R.layout.fragment_fenriren_select_gateway;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The returned manager is not kept; only the call is made.
    UserAccountManager.getInstance(getContext());
    analytics = AnalyticsTracker.getInstance(getActivity());
  }

  @Override
  protected void onViewInflated(View view) {
    skipButton = view.findViewById(R.id.fragment_fenriren_select_gateway_skip);
    gatewayList = view.findViewById(R.id.fragment_fenriren_select_gateway_recycleView);
    gatewayList.setLayoutManager(new LinearLayoutManager(getContext()));

    // Runs while candidates still holds whatever setCandidates supplied, which may be nothing; in
    // that case the list is hidden until a sync refills it.
    updateListVisibility();

    CubeChooserAdapter adapter = new CubeChooserAdapter(candidates, false);
    adapter.setClickListener(this);
    gatewayList.setAdapter(adapter);

    skipButton.setOnClickListener(this);
  }

  @Override
  public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> list) {
    AppLog.debug("onInitAccessoryList(): Fenriren SetupInfo uriCode: " + setupInfo.dataUriCode);
    // The listener is removed first so that a later accessory-list event cannot run setDataPostURI
    // a second time.
    selectedGateway.removeAccessoriesChangeListener(this);
    ((GenericNDGateway) selectedGateway).setDataPostURI(setupInfo.dataUriCode, new NDGateway.INDGatewayResultCallback<Void>() {
      @Override
      public void onSuccess(NDGateway gateway, Void value) {
        AppLog.debug("FenrirenSetupSelectGateway::onInitAccessoryList(): onSuccess(): " + gateway.getName());
        linkService(gateway);
      }

      @Override
      public void onFailure(NDGateway gateway, Throwable throwable) {
        AppLog.debug("FenrirenSetupSelectGateway::onInitAccessoryList(): onFailure(): " + gateway.getName() + ", " + throwable.getMessage());
        // An unauthorized failure shows state 14, which offers only OK. Any other failure shows
        // state 11, whose retry button is handled in onButtonClick.
        if (throwable instanceof NDGateway.UnauthorizedException) {
          loadingDialog.showStateImmediately(14);
        } else {
          loadingDialog.showStateImmediately(11);
        }
      }
    });
  }

  @Override
  public void onDialogTimeout(StateDialogBuilder dialog) {
    AppLog.warn("FenrirenSetDataPost", "set DataPost Uri timeout.");
    // Detaching here keeps a late accessory list from restarting the link after the timeout state
    // is shown.
    if (selectedGateway != null) {
      selectedGateway.removeAccessoriesChangeListener(this);
    }
    dialog.showStateImmediately(12);
  }

  @Override
  public void onItemClick(CubeChooserAdapter.GatewayItem gatewayItem, int position) {
    selectedGateway = gatewayItem.getGateway();
    setDataPostUri(selectedGateway);
  }

  @Override
  public boolean isLocationRequired() {
    FragmentActivity activity = getActivity();
    if (activity instanceof FenrirenLineSetupActivity) {
      ((FenrirenLineSetupActivity) getActivity()).openDashboard();
    } else if (activity instanceof FenrirenSetupWizardActivity) {
      ((FenrirenSetupWizardActivity) getActivity()).closeWizard();
    }

    return false;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fragment_fenriren_select_gateway_skip:
        isLocationRequired();
        break;
    }
  }

  public void linkService(final NDGateway gateway) {
    AppLog.debug("tryToLinkService()");
    // loadSchema runs the Runnable afterwards; inside it, the callback is registered through
    // setupInfo.add before the setup info is linked and the schema uploaded.
    final SetupManager setupManager = SetupManager.getInstance(getContext());
    setupManager.loadSchema(new Runnable() {
      @Override
      public void run() {
        setupInfo.add(getContext(), gateway.getID(), gateway.getName(), gateway.isCameraConnected(), new ApiCallback() {
          @Override
          public void onSuccess(Object result) {
            // State 1's OK button leads to isLocationRequired, which leaves the screen.
            loadingDialog.showStateImmediately(1);
            AnalyticsTracker.getInstance(getContext()).event("st_fenriren_setup_cube_ok").send();
          }

          @Override
          public void onError(Throwable t, int errorCode) {
            // Returns early once the fragment is detached, because building the message below
            // needs the Context and its resources.
            if (!isAdded()) {
              return;
            }
            // The message is the server-error text and the throwable's message joined by a
            // newline, for example "<error text>\n<exception message>".
            String lastError = String.format("%s\n%s", getContext().getResources().getString(R.string.str_fenriren_select_gateway_loading_error_no_server), t.getMessage());
            AppLog.debug("tryToLinkService(): " + lastError);
            DiagnosticsReport.logInfo("Fenriren", "set config uri fail: ");
            StateDialogBuilder dialog = loadingDialog;
            StateDialogBuilder.DialogState failState = new StateDialogBuilder.DialogState();
            failState.setId(10);
            failState.setMessage(lastError);
            failState.setCancelable(false);
            failState.setPositiveRes(R.string.str_general_ok);
            failState.setNegativeRes(R.string.str_general_retry);
            // Unlike the registered states, this one is passed as an object and shown after a
            // delay of 100.
            dialog.showState(failState, 100);
            AnalyticsTracker.Event event = analytics.event("st_fenriren_setup_cube_fail");
            event.put("errorCode", errorCode);
            event.send();
          }
        });
        setupManager.linkSetupInfo(setupInfo, gateway);
        setupManager.uploadSchema();
      }
    });

  }

  public void setCandidates(List<CubeChooserAdapter.GatewayItem> candidates) {
    // A null argument becomes an empty list, so later code can call size and clear without
    // checking.
    this.candidates = candidates != null ? candidates : new ArrayList<CubeChooserAdapter.GatewayItem>();
  }

  private void showLoadingDialog(int resId) {
    // If createOptionDialog throws, the assignment is skipped and loadingDialog keeps the previous
    // dialog, or null if none was ever shown.
    try {
      loadingDialog = DialogHelper.createOptionDialog(getContext(), this, resId);
      loadingDialog.registerStates(dialogStates);
      // 30 * 1000 = 30000, the auto-dismiss time. The dialog's timeout is reported to
      // onDialogTimeout through the state listener set below.
      loadingDialog.setAutoDismiss(30 * 1000L, false);
      loadingDialog.setCancelable(false);
      loadingDialog.setTouchOutsideCancelable(false);
      loadingDialog.setStateListener(this);
      loadingDialog.show();
    } catch (DialogHelper.DialogException e) {
      e.printStackTrace();
    }
  }

  // Loads the associated gateways, keeps the matching ones and refills the list.
  private void syncFenrirenGateway(final Handler handler) {
    showLoadingDialog(R.string.str_general_loading);
    List<NDGateway> cubeList = GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList();
    AppLog.debug("syncFenrirenGateway(): 1. size= " + cubeList.size());

    // The callback arrives on the main thread once every gateway's firmware lookup has answered.
    FenrirenApi.syncGateways(getContext(), cubeList, new FenrirenApi.GatewayCallback<List<NDGateway>>() {
      @Override
      public void onSuccess(List<NDGateway> gateways) {
        // The result can arrive after the fragment is detached; the views and context are touched
        // only while it is added.
        if(isAdded()) {
          gateways = ServiceAreaManager.getInstance(getContext()).filterManagedGateways(gateways);
          AppLog.debug("syncFenrirenGateway(): 2. size= " + gateways.size());
          candidates.clear();
          for (NDGateway gateway : gateways) {
            candidates.add(new CubeChooserAdapter.GatewayItem(gateway, null, handler));
          }
          // A full refresh is needed because candidates was changed in place.
          gatewayList.getAdapter().notifyDataSetChanged();
          updateListVisibility();

          // Dismissed only while still showing, since a user could have dismissed it earlier.
          if (loadingDialog.isDialogShowing()) {
            loadingDialog.dismissNow();
          }
        }
      }

      // FenrirenApi.syncGateways reports only through onSuccess, so this body is not reached from
      // it.
      @Override
      public void onError(Throwable t, int errorCode) {
      }
    });
  }

  /**
   * The accessories listener is registered before any connect, so onInitAccessoryList can continue
   * the flow. An already connected gateway skips connect and relies on that listener alone.
   */
  public void setDataPostUri(final NDGateway gateway) {
    AppLog.debug("tryToSetDataPostUri(): " + gateway.getName());
    showLoadingDialog(R.string.connectingwith_fenriren);
    gateway.addAccessoriesChangeListener(this);
    if (!gateway.isConnected()) {
      gateway.connect(NDContext.getNDContext(getContext()), ApplicationHelper.getAppName(getContext()), new NDGateway.INDGatewayResultCallback<Void>() {
        @Override
        public void onSuccess(NDGateway gateway, Void value) {

        }

        @Override
        public void onFailure(NDGateway gateway, Throwable throwable) {
          AppLog.warn("FenrirenSetDataPost", "Connect failure: " + throwable);
          gateway.removeAccessoriesChangeListener(FenrirenSelectGatewayFragment.this);
          if (throwable instanceof NDGateway.UnauthorizedException) {
            AppLog.warn("FenrirenSetDataPost", "is authException");
            // An unauthorized failure shows state 14, and any other failure shows 13, each after a
            // delay of 300; both offer only OK.
            loadingDialog.showStateById(14, 300);
          } else {
            AppLog.warn("FenrirenSetDataPost", "is not authException");
            loadingDialog.showStateById(13, 300);
          }
        }
      });
    }

  }


  @Override
  public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType button, int stateId) {
    switch (stateId) {
      case 1:
        isLocationRequired();
        break;
      case 11:
        if (button.equals(StateDialogBuilder.ButtonType.NEGATIVE)) {
          if (selectedGateway != null) {
            setDataPostUri(selectedGateway);
          }
        }
        break;
      case 10:
        if (button.equals(StateDialogBuilder.ButtonType.NEGATIVE)) {
          showLoadingDialog(R.string.connectingwith_fenriren);
          linkService(selectedGateway);
        }
        break;
    }
    return;
  }

  public void setSetupInfo(FenrirenSetupInfo setupInfo) {
    this.setupInfo = setupInfo;
  }

  private void updateListVisibility() {
    // Runs on every refresh, so each call also sends one of the two analytics events.
    if (candidates == null || candidates.size() == 0) {
      gatewayList.setVisibility(View.GONE);
      AnalyticsTracker.getInstance(getContext()).event("st_fenriren_setup_no_candidate_cube").send();
    } else {
      gatewayList.setVisibility(View.VISIBLE);
      AnalyticsTracker.getInstance(getContext()).event("st_fenriren_setup_have_candidate_cube").send();
    }
  }

  @Override
  public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory) {
  }

  @Override
  public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory) {
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops reloads while paused. LiveData redelivers its latest value when observing resumes, so
    // each onResume can trigger syncFenrirenGateway again.
    cubeLiveData.removeObservers(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    cubeLiveData = ViewModelProviders.of(this).get(BackgroundViewModel.class).connect("fenriren_select_cube_worker", true);
    cubeLiveData.observe(this, cubeObserver);
  }

  @Override
  public void onDestroy() {
    // Detaches the listener so the gateway no longer calls back into a destroyed fragment.
    if (selectedGateway != null) {
      selectedGateway.removeAccessoriesChangeListener(this);
    }
    super.onDestroy();
  }
}
