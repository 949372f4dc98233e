/*
 * Drives the settings tab: an account summary, plus links to the device list, the add-device menu,
 * the share list, the about screen, in-app help and an FAQ web page. onViewInflated binds the
 * views and click targets. onClick routes each tap either to a new activity or, for screens inside
 * the dashboard, to DashboardActivity.showFragment, so the host activity has to be a
 * DashboardActivity. onResume subscribes to the unread reply count to toggle the share badge,
 * refreshes the account fields from UserAccountManager and records a screen view. onPause removes
 * that subscription, so repeated resumes do not stack observers.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.account.session.UserAccountManager;
import app.analytics.AnalyticsTracker;
import app.model.viewmodel.UnreadReplyViewModel;
import app.ui.base.BaseFragment;

import com.instabug.library.Instabug;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.ecogenie.ui.about.AboutActivity;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.user.UserActivity;
import com.quavofen.nextenergy.R;

import java.io.IOException;
import java.io.InputStream;

public class ManageMainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * View references set in onViewInflated; the enabled state of shareBadge follows whether
     * unread replies exist.
     */
    TextView deviceListText;
    TextView addDeviceText;
    TextView helpText;
    TextView faqText;
    TextView accountNameText;
    TextView accountEmailText;
    TextView infoText;
    RelativeLayout shareLayout;
    ConstraintLayout accountLayout;
    ImageView accountPhoto;
    ImageView shareBadge;
    UserAccountManager userSession;
    /**
     * Both are assigned in onResume; liveData is kept so that onPause can detach this fragment's
     * observers from it.
     */
    UnreadReplyViewModel accessoryViewModel;
    LiveData<Integer> liveData;

    private void loadAccountPhoto(String photoUrl) {
        // only photos bundled in the app's assets are supported
        if (photoUrl != null && photoUrl.startsWith("app://")) {
            String assetPath = photoUrl.substring(6);
            try (InputStream assetStream = getContext().getAssets().open(assetPath)) {
                Drawable drawable = Drawable.createFromStream(assetStream, null);
                accountPhoto.setImageDrawable(drawable);
            } catch (IOException ioe) {
                // keep the current photo
            }
        }
    }

    /**
     * Gets the session singleton here so that onResume can read it; all seven clickable views
     * share this fragment's onClick.
     */
    @Override
    protected void onViewInflated(View view) {
        userSession = UserAccountManager.getInstance(getContext());
        accountNameText = view.findViewById(R.id.fragment_dashboard_manage_main_account_name_textview);
        accountEmailText = view.findViewById(R.id.fragment_dashboard_manage_main_account_email_textview);
        accountPhoto = view.findViewById(R.id.fragment_dashboard_manage_main_account_photo_imageview);
        accountLayout = view.findViewById(R.id.fragment_dashboard_manage_main_account);
        deviceListText = view.findViewById(R.id.fragment_dashboard_manage_main_device_list_textview);
        addDeviceText = view.findViewById(R.id.fragment_dashboard_manage_main_add_device_textview);
        shareLayout = view.findViewById(R.id.fragment_dashboard_manage_main_share_relativelayout);
        shareBadge = view.findViewById(R.id.fragment_dashboard_manage_main_share_badge_imageview);
        helpText = view.findViewById(R.id.fragment_dashboard_manage_main_help_textview);
        faqText = view.findViewById(R.id.fragment_dashboard_manage_main_faq_textview);
        infoText = view.findViewById(R.id.fragment_dashboard_manage_main_info_textview);

        accountLayout.setOnClickListener(this);
        deviceListText.setOnClickListener(this);
        addDeviceText.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        helpText.setOnClickListener(this);
        faqText.setOnClickListener(this);
        infoText.setOnClickListener(this);

    }

    /**
     * Sends an analytics screen view named sv_ plus getServiceName(), which gives
     * sv_tab_setting_main. Because onResume calls this method, a view is sent on every resume, not
     * only the first.
     */
    @Override
    protected void registerService() {
        super.registerService();
        AnalyticsTracker.getInstance(getContext())
                .screenView("sv_" + getServiceName())
                .send()
        ;
    }

    /**
     * The account row opens UserActivity with an integer extra named action set to 2. The share,
     * add-device and device-list rows create a new fragment on each tap and cast the host to
     * DashboardActivity, so any other host activity throws ClassCastException. Help calls
     * Instabug.show(), and FAQ opens the URL from a string resource with ACTION_VIEW.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.fragment_dashboard_manage_main_account:
                Intent intent = new Intent(getContext(), UserActivity.class);
                intent.putExtra("action", 2);
                startActivity(intent);
                break;
            case R.id.fragment_dashboard_manage_main_share_relativelayout:
                ShareListFragment shareListFragment = new ShareListFragment();
                ((DashboardActivity) getActivity()).showFragment(shareListFragment);
                break;
            case R.id.fragment_dashboard_manage_main_info_textview:
                startActivity(new Intent(getContext(), AboutActivity.class));
                break;
            case R.id.fragment_dashboard_manage_main_add_device_textview:
                AddDeviceMenuFragment addDeviceMenuFragment = new AddDeviceMenuFragment();
                ((DashboardActivity) getActivity()).showFragment(addDeviceMenuFragment);
                break;
            case R.id.fragment_dashboard_manage_main_device_list_textview:
                DeviceListFragment accessoryList = new DeviceListFragment();
                ((DashboardActivity) getActivity()).showFragment(accessoryList);
                break;
            case R.id.fragment_dashboard_manage_main_help_textview:
                Instabug.show();
                break;
            case R.id.fragment_dashboard_manage_main_faq_textview:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getResources().getString(R.string.str_general_faq_url))));
                break;
        }
    }

    /**
     * Removes every observer this fragment registered on the current LiveData, pairing with the
     * observe call in onResume. The null check covers a pause that comes before any resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (liveData != null) {
            liveData.removeObservers(this);
        }
    }

    /**
     * ViewModelProviders.of(this) scopes the ViewModel to this fragment, so repeated resumes get
     * the same instance, and the unread count is then observed again. When user data exists, the
     * two texts and the photo are refreshed. Without it, both texts show the literal word null and
     * the photo is left unchanged. registerService runs last, after the views are updated.
     */
    @Override
    public void onResume() {
        super.onResume();

        accessoryViewModel = ViewModelProviders.of(this).get(UnreadReplyViewModel.class);
        liveData = accessoryViewModel.getUnreadReplyCount();
        liveData.observe(this, accessoryObserver);

        DeviceRegistration userData = userSession.getUserData();
        if (userData != null) {
            accountNameText.setText(userData.getRegion());
            accountEmailText.setText(userData.getToken());
            loadAccountPhoto(userData.getLastUpdated());
        } else {
            accountNameText.setText("null");
            accountEmailText.setText("null");
        }

        registerService();
    }

    /**
     * A count of 3 enables the share badge, while 0 or a negative count disables it. unreadCount
     * is auto-unboxed, so the value posted to the LiveData must not be null.
     */
    private Observer<Integer> accessoryObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer unreadCount) {
            if (unreadCount > 0) {
                shareBadge.setEnabled(true);
            } else {
                shareBadge.setEnabled(false);
            }
        }
    };

    @Override
    public String getServiceName() {
        return "tab_setting_main";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_manage_main;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_tab;
    }
}
