/*
 * Gates app start on a Play in-app update check, then copies recordings and routes the user. Each
 * onResume queries update info, and an immediate update flow may run first, with its result
 * returning through onActivityResult. Once past the check, copyRecordingsAndProceed shows a
 * blocking loading dialog while recordings copy, then proceedToNextScreen sends ecogenie setup
 * links to the line-setup screen, or restores a cached session and waits for the account callbacks
 * to open the dashboard or the intro. Each launch method finishes this activity after starting the
 * next screen.
 */
package com.quavofen.ecogenie.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import app.account.session.UserAccountManager;
import app.log.AppLog;
import app.util.DialogHelper;
import app.util.MediaFileSaver;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.user.IntroActivity;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.fenriren.ui.setup.data.CustomerServiceStore;
import com.fenriren.ui.setup.data.SetupManager;

public class SplashActivity extends Activity implements UserAccountManager.AccountListener {

  /**
   * Set only when the resolution screen comes back cancelled; the next onResume then skips the
   * update check and goes straight on.
   */
  private boolean updateFlowCancelled = false;
  private AppUpdateManager appUpdateManager;
  /**
   * Made non-cancelable in onCreate, so the user can't dismiss it while recordings are copied.
   */
  private StateDialogBuilder loadingDialog;

  /**
   * Filled only by proceedToNextScreen from the launch intent's data, and read by
   * getLaunchDirectingInfo, so the launch methods forward a target only after that step has run.
   */
  private Uri launchUri = null;

  /**
   * Adds the mapped deep-link target as the launchDirectingInfo extra when there is one, then
   * fades over and finishes the splash.
   */
  private void launchDashboard() {
    Intent toMain = new Intent(this, DashboardActivity.class);
    if (!TextUtils.isEmpty(getLaunchDirectingInfo())) {
      toMain.putExtra("launchDirectingInfo", getLaunchDirectingInfo());
    }
    startActivity(toMain);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    finish();
  }

  private void launchIntro() {
    Intent toIntro = new Intent(this, IntroActivity.class);
    if (!TextUtils.isEmpty(getLaunchDirectingInfo())) {
      toIntro.putExtra("launchDirectingInfo", getLaunchDirectingInfo());
    }
    startActivity(toIntro);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    finish();
  }

  /**
   * Passes this activity's current intent data on unchanged inside a browsable VIEW intent, so the
   * setup screen gets the same deep link.
   */
  private void launchFenrirenSetup() {
    Intent intent = new Intent(this, FenrirenLineSetupActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setData(getIntent().getData());
    startActivity(intent);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    finish();
  }

  /**
   * The dialog shows only if the copier calls onStart. onComplete dismisses it if still showing
   * and then routes, whether or not anything was copied.
   */
  private void copyRecordingsAndProceed() {
    MediaFileSaver.copyRecordings(getApplicationContext(), new MediaFileSaver.CopyListener() {
      @Override
      public void onStart() {
        loadingDialog.show();
      }

      @Override
      public void onComplete(boolean hasCopied) {
        if (loadingDialog.isDialogShowing()) {
          loadingDialog.dismissNow();
        }
        proceedToNextScreen();
      }
    });
  }

  private UserAccountManager accountManager;

  @Override
  public void onAuthCleared() {
    launchIntro();
  }

  @Override
  public void onLoginFailed() {
    launchIntro();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 4581 must match the request code passed in startUpdateFlow.
    switch (requestCode) {
      case 4581:
        if (resultCode == Activity.RESULT_CANCELED) {
          updateFlowCancelled = true;
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    accountManager = UserAccountManager.getInstance(this);
    appUpdateManager = AppUpdateManagerFactory.create(this);
    try {
      loadingDialog = DialogHelper.createOptionDialog(this, null, R.string.loading);
      loadingDialog.setTouchOutsideCancelable(false);
      loadingDialog.setCancelable(false);
    } catch (DialogHelper.DialogException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Stores the new intent so later getIntent calls, as in onLoginSucceeded, see it. An intent
    // with a launchDirectingInfo extra closes the splash after 100 ms instead of routing again.
    setIntent(intent);
    if (hasLaunchDirectingInfo(intent)) {
      finishAfterDelay(100L);
      return;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The listener is removed only when restoreCachedSession reports a session, the same case in
    // which proceedToNextScreen added it.
    if (accountManager.restoreCachedSession()) {
      accountManager.removeListener(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    checkForUpdate();
  }

  private void checkForUpdate() {
    // Runs on every onResume. A result other than cancelled leaves the flag false, so the
    // update check is made again.
    if (updateFlowCancelled) {
      copyRecordingsAndProceed();
    } else {
      Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
      task.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
        @Override
        public void onSuccess(AppUpdateInfo updateInfo) {
          int updateAvailability = updateInfo.updateAvailability();
          // Code 3, and code 2 when an immediate update is allowed, open the resolution screen. Any
          // other code, or a failed task, continues without it.
          switch (updateAvailability) {
            case UpdateAvailability.UPDATE_AVAILABLE:
              if (updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                startUpdateFlow(appUpdateManager, updateInfo);
              } else {
                copyRecordingsAndProceed();
              }
              break;
            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
              startUpdateFlow(appUpdateManager, updateInfo);
              break;
            default:
              copyRecordingsAndProceed();
              break;
          }
        }
      });
      task.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
          copyRecordingsAndProceed();
        }
      });
    }
  }

  private String getLaunchDirectingInfo() {
    if (null != launchUri && "ecogenie".equals(launchUri.getScheme()) && launchUri.getHost() != null) {
      switch (launchUri.getHost()) {
        case "notification":
          return "to_notification_list";
        case "control":
          return "to_control";
      }
    }

    return null;
  }

  void proceedToNextScreen() {
    if (!isLaunchedFromHistory() && getIntent() != null && getIntent().getData() != null) {
      launchUri = getIntent().getData();
      if ("ecogenie".equals(launchUri.getScheme()) && launchUri.getHost() != null) {
        Handler handler = new Handler();
        switch (launchUri.getHost()) {
          case "fenriren":
          case "add_accessory":
          case "add_smartmeter":
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                launchFenrirenSetup();
              }
            }, 200L);
            return;
        }
      }
    }
    // With a cached session the outcome comes later through onLoginSucceeded, onLoginFailed or
    // onAuthCleared, so this returns without navigating. Pending setup data is uploaded meanwhile.
    if (accountManager.restoreCachedSession()) {
      accountManager.addListener(this);
      SetupManager.getInstance(this).uploadIfPending();
      return;
    }
    CustomerServiceStore.setNeedToUploadSchema(this, false);
    launchIntro();
  }

  @Override
  public void onLoginSucceeded(String userId) {
    // If the current intent already carries launchDirectingInfo, the splash just closes after 100
    // ms rather than opening another dashboard.
    if (!hasLaunchDirectingInfo(getIntent())) {
      launchDashboard();
    } else {
      finishAfterDelay(100L);
    }
  }

  /**
   * True when the FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY bit is set, whatever the other flag bits
   * are.
   */
  protected boolean isLaunchedFromHistory() {
    return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
  }

  /**
   * Handler() with no argument binds to the calling thread's looper, so this must run on a thread
   * that has one, such as the main thread.
   */
  private void finishAfterDelay(long delay) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        SplashActivity.this.finish();
      }
    }, delay);
  }

  /**
   * Logs the intent and its extra count. The result depends only on whether a string extra named
   * launchDirectingInfo is present, even an empty one.
   */
  private boolean hasLaunchDirectingInfo(Intent intent) {
    AppLog.info("NotifyNavTest", "dispatchNotifyIntent: " + intent);
    if (null != intent.getExtras()) {
      AppLog.info("NotifyNavTest", "extra key size: " + intent.getExtras().keySet().size());
    }
    return null != intent.getStringExtra("launchDirectingInfo");
  }

  /**
   * Request code 4581 is answered in onActivityResult. If the intent can't be sent, startup
   * carries on as if no update existed.
   */
  private void startUpdateFlow(AppUpdateManager client, AppUpdateInfo updateInfo) {
    try {
      client.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, this, 4581);
    } catch (IntentSender.SendIntentException e) {
      e.printStackTrace();
      copyRecordingsAndProceed();
    }
  }
}
