/*
 * Hosts the dashboard: a toolbar, a bottom navigation bar with home, control, automation,
 * notification and manage items, and one fragment container whose back stack holds the current
 * tab's root page plus pages opened from it. handleIntent turns the launch intent into pendingTabs
 * and currentTab before super.onCreate, and createRootFragment returns that tab; each onResume
 * then calls navigateToTab to select its item and push the other pending pages. Choosing a tab
 * pops the whole back stack and shows a fresh root, or a demo flow while the user is manually
 * logged out. Badges on the notification and manage items follow an unread-count LiveData,
 * invitation and service-area callbacks and preferences, with listeners attached in onResume and
 * removed in onPause.
 */
package com.quavofen.ecogenie.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.log.AppLog;
import app.log.AppPrefs;
import app.log.ConnectivityUtil;
import app.log.PubSubUtil;
import app.analytics.AnalyticsTracker;
import app.gateway.manager.DeviceSyncHelper;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.model.AssociationManager;
import app.model.Invitation;
import app.model.EventMessage;
import app.core.client.account.sync.ServiceAreaManager;
import app.ui.activity.BaseFragmentActivity;
import app.ui.base.BaseFragment;
import app.util.BottomNavBadges;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.quavofen.ecogenie.ui.dashboard.fragment.control.DashboardControlMainFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationListFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationSettingsEntryFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationSettingsFragment;
import com.quavofen.ecogenie.ui.dashboard.automation.AutomationMainFragment;
import com.quavofen.ecogenie.ui.dashboard.demo.DemoFlowFragment;
import com.quavofen.ecogenie.ui.dashboard.home.HomeFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ManageMainFragment;
import com.quavofen.ecogenie.ui.intro.FirstIntroActivity;
import com.quavofen.ecogenie.ui.notification.event.base.EventViewModel;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.notification.LaunchDirectingInfoParser;
import com.mirilin.lib.gateway.NDGateway;

import java.lang.reflect.Field;
import java.util.List;

public class DashboardActivity extends BaseFragmentActivity
        implements NavigationView.OnNavigationItemSelectedListener
        ,ServiceAreaManager.ServiceAreaListener
        ,AssociationManager.AssociationListener {

    private Toolbar toolbar;
    private AnalyticsTracker analytics;

    BottomNavigationView bottomNavigation;

    /**
     * Item whose check mark is set by hand; navListener returns false, so the bar does not mark
     * selections itself.
     */
    private MenuItem checkedMenuItem;

    /**
     * Root page chosen from the launch intent, or a new HomeFragment by default.
     */
    BaseFragment currentTab;
    /**
     * Pages from the launch intent still to be shown; index 0 is the root and the array is set to
     * null once navigateToTab has consumed it.
     */
    BaseFragment[] pendingTabs;
    private EventViewModel notificationViewModel;
    private LiveData<Integer> unreadCount;
    /**
     * A positive unread count sets the notification preference and zero clears it; for example 3
     * unread sets it and refreshBadges then adds the badge on item 3.
     */
    private Observer<Integer> unreadObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer result) {
            AppPrefs.setNotifyPointShown(DashboardActivity.this, result > 0);
            refreshBadges();
        }
    };

    /**
     * Selects the bottom item that matches pendingTabs[0] and pushes the rest in order. A Home
     * root selects nothing, leaving the first item checked. Setting pendingTabs to null stops a
     * later onResume from pushing the same pages again.
     */
    private void navigateToTab() {
        AppLog.debugTagged("DashboardActivity", "naviToTab");
        if (pendingTabs != null) {
            currentTab = pendingTabs[0];
            if(currentTab instanceof ManageMainFragment) {
                AppLog.debugTagged("DashboardActivity", "naviToTab(): DashboardManageFragment");
                bottomNavigation.setSelectedItemId(R.id.dashboard_bottom_menu_manager);
            } else if (currentTab instanceof NotificationListFragment) {
                AppLog.debugTagged("DashboardActivity", "naviToTab(): NotificationMainFragment");
                bottomNavigation.setSelectedItemId(R.id.dashboard_bottom_menu_notify);
            } else if(currentTab instanceof DashboardControlMainFragment) {
                AppLog.debugTagged("DashboardActivity", "naviToTab(): DashboardControlMainFragment");
                bottomNavigation.setSelectedItemId(R.id.dashboard_bottom_menu_control);
            }

            // Starts at 1 because index 0 is already the root; for {NotificationListFragment, A,
            // B}, A is pushed and then B on top.
            for (int i = 1; i < pendingTabs.length; i++) {
                showFragment(pendingTabs[i]);
            }

            pendingTabs = null;
        }
    }

    /**
     * Hides the up arrow without removing it: alpha 0 makes the drawable invisible, and the
     * toolbar's private mNavButtonView, read by reflection, is made unclickable and disabled so an
     * invisible arrow cannot navigate. If that field cannot be read, only the alpha changes and
     * the stack trace is printed.
     */
    private void setNavigationIconVisible(boolean visible) {
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setAlpha(visible ? 255 : 0);
            try {
                Field field = toolbar.getClass().getDeclaredField("mNavButtonView");
                field.setAccessible(true);
                ImageButton imageButton = (ImageButton) field.get(toolbar);
                if (imageButton != null) {
                    imageButton.setClickable(visible);
                    imageButton.setEnabled(visible);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshBadges() {
        updateNotifyBadge();
        updateSettingsBadge();
    }

    @Override
    public BaseFragment createRootFragment() {
        return currentTab;
    }

    @Override
    public void onCubesChanged() {
        updateSettingsBadge();
    }

    public void updateSettingsBadge() {
        // Counts invitations in the NEED_REPLY_NOT_READ state; for example, with the first-time
        // flag cleared and two such invitations, the badge on item 4 is still added.
        int remindCount = AssociationManager.initialize(this)
                .countInvitations(new Invitation.InvitationStatus[]{Invitation.InvitationStatus.NEED_REPLY_NOT_READ});

        if (AppPrefs.isDashboardManageFirstTime(this) || remindCount > 0) {
            BottomNavBadges.addBadge(this, bottomNavigation, 4);
        } else {
            BottomNavBadges.removeBadge(bottomNavigation, 4);
        }
    }

    /**
     * While the preference is set, the badge on item 3 is added only when the container is not
     * showing one of the three notification pages; on those pages an existing badge is left as it
     * is.
     */
    public void updateNotifyBadge() {
        if (AppPrefs.isNotifyPointShown(this)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());

            // No badge while the notification pages are shown
            if (!(fragment instanceof NotificationListFragment)
                    && !(fragment instanceof NotificationSettingsEntryFragment)
                    && !(fragment instanceof NotificationSettingsFragment)) {
                // Show a red dot badge on the tab
                BottomNavBadges.addBadge(this, bottomNavigation, 3);
            }
        } else {
            BottomNavBadges.removeBadge(bottomNavigation, 3);
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        // Tab roots are matched by service name, the same names showFragment uses for back stack
        // entries, and get a hidden arrow; every deeper page shows it. Nothing changes while the
        // toolbar has no navigation icon.
        if (currentFragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) currentFragment;
            String serviceName = baseFragment.getServiceName();
            if (toolbar.getNavigationIcon() != null) {
                if (   "tab_home_info_main".equals(serviceName)
                        || "tab_control_main".equals(serviceName)
                        || "tab_setting_main".equals(serviceName)
                        || "tab_notification_main".equals(serviceName)
                        || "tab_automation_main".equals(serviceName)) {
                    setNavigationIconVisible(false);
                } else {
                    setNavigationIconVisible(true);
                }
            }
        }
    }

    @Override
    public int getContainerId() {
        return R.id.activity_dashboard_fragment_container;
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_dashboard;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the current page requires location. When only the tab root is
        // left on the back stack the activity finishes instead of popping to an empty container.
        if (!(currentFragment instanceof BaseFragment)
                || !((BaseFragment) currentFragment).isLocationRequired()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.debugTagged("DashboardActivity", "onCreate()");

        // Runs before super.onCreate so currentTab and pendingTabs are already set when the base
        // activity builds its first page.
        handleIntent(getIntent());
        if (savedInstanceState != null) {
            // The restored back stack already holds the pages from the launch directions.
            pendingTabs = null;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        analytics = AnalyticsTracker.getInstance(this);

        toolbar = findViewById(R.id.activity_dashboard_toolbar);
        bottomNavigation = findViewById(R.id.activity_dashboard_bottom_navigation);

        // Init toolbar
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setTitle(R.string.str_dashboard_default_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow only goes back when a page sits above the tab root, matching the
                // back button's rule of never popping the root.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1)
                    onBackPressed();
            }
        });
        // Starts hidden because the first page shown is a tab root.
        setNavigationIconVisible(false);
        toolbar.setTitle(R.string.homepage_tab);

        BottomNavBadges.setLabelsAlwaysVisible(bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navListener);
        // Starts on item 0, the home item; the block below moves the check to the item of a
        // pending root, using indexes 1, 3 and 4 for control, notification and manage.
        checkedMenuItem = bottomNavigation.getMenu().getItem(0);

        // Set bottom nav to be at the same position with pendingTabs
        if (currentTab instanceof ManageMainFragment) {
            bottomNavigation.getMenu().getItem(0).setChecked(false);
            bottomNavigation.getMenu().getItem(4).setChecked(true);
        } else if (currentTab instanceof NotificationListFragment) {
            bottomNavigation.getMenu().getItem(0).setChecked(false);
            bottomNavigation.getMenu().getItem(3).setChecked(true);
        } else if (currentTab instanceof  DashboardControlMainFragment) {
            bottomNavigation.getMenu().getItem(0).setChecked(false);
            bottomNavigation.getMenu().getItem(1).setChecked(true);
        }

        // Clears the padding of each item's largeLabel TextView, reached by reflection. Any
        // failure, such as a child that is not a menu view or a missing field, prints the stack
        // trace and leaves the remaining items as they are.
        try {
            for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
                BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(i);
                for (int j = 0; j < bottomNavigationMenuView.getChildCount(); j++) {
                    BottomNavigationItemView bottomNavigationView =
                            (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(j);
                    Field label = bottomNavigationView.getClass().getDeclaredField("largeLabel");
                    label.setAccessible(true);
                    TextView view = (TextView) label.get(bottomNavigationView);
                    if (view != null)
                        view.setPadding(0, 0, 0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PubSubUtil.subscribe(this);

        // Track owned gateways and devices for analytics
        GatewayManager gatewayManager = GatewayManager.getInstance(this);
        // Each associated gateway sends one gateway event, and each of its accessories is synced
        // and then tracked; a gateway with a null accessory list only sends the gateway event.
        for (NDGateway cube : gatewayManager.getAssociatedNDGatewayList()) {
            trackGateway(cube);

            List<Accessory> accessories = gatewayManager.getAccessories(cube);
            if (accessories == null) {
                continue;
            }

            for (Accessory accessory : accessories) {
                DeviceSyncHelper.sync(this, accessory, null);
                trackDevice(accessory);
            }
        }
    }

    // Action bar notification menu handler
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.dashboard_menu_tips);

        // The badged tips icon is shown while the tips first-time preference is still set.
        if (AppPrefs.isDashboardOptionTipFirstTime(this)) {
            menuItem.setIcon(R.drawable.ic_dashboard_menu_tips_have_badge_selector);
        } else {
            menuItem.setIcon(R.drawable.ic_dashboard_menu_tips_selector);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.debugTagged("DashboardActivity", "onNewIntent()");
        // setIntent makes later getIntent calls return this intent; handleIntent refills
        // pendingTabs, which the next onResume then consumes.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Items from the NavigationView listener are not handled; returning false leaves them
        // unselected.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume fetches and observes the unread-count LiveData again on every resume, so
        // observers from this activity are detached here to avoid duplicate callbacks.
        if (unreadCount != null) {
            unreadCount.removeObservers(this);
        }

        AssociationManager.initialize(this).removeListener(this);
        ServiceAreaManager.getInstance(this).removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigateToTab();

        ConnectivityUtil.unbindNetwork(this, null);
        refreshBadges();

        // ViewModelProviders returns the same EventViewModel for this activity on each resume,
        // while countByStatus is called again each time.
        notificationViewModel = ViewModelProviders.of(this).get(EventViewModel.class);
        unreadCount = notificationViewModel.countByStatus(EventMessage.MessageStatus.NOT_READ);
        unreadCount.observe(this, unreadObserver);

        AssociationManager.initialize(this).addListener(this);
        ServiceAreaManager.getInstance(this).addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        toolbar.setTitle(titleId);
    }

    /**
     * Replaces the container and adds the step to the back stack under the fragment's service
     * name, so a tab root counts as one entry; onBackPressed treats a count of 1 as being on the
     * root, and onBackStackChanged matches root pages by that same name.
     */
    public void showFragment(BaseFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_dashboard_fragment_container, fragment);
        transaction.addToBackStack(fragment.getServiceName());
        transaction.commit();
    }

    private void trackGateway(NDGateway gateway) {
        analytics.track("Has_CubeJ1");
    }

    private void trackDevice(Accessory accessory) {
        // Only the first matching type sends an event, so each accessory gives at most one event
        // and an unmatched accessory gives none.
        if (accessory.isSmartMeter()) {
            analytics.track("Has_Smart_Meter");
        } else if (accessory.isPixiG()) {
            analytics.track("Has_Motion");
        } else if (accessory.isBeepHt()) {
            analytics.track("Has_Thermo");
        } else if (accessory.isTwoJcieBl01()) {
            analytics.track("Has_Omron_Env");
        } else if (accessory.isTwoJcieBu01()) {
            analytics.track("Has_Omron_RBT");
        }
    }

    /**
     * Tapping the checked item does nothing when its root is already shown or isCurrentTabSelected
     * can pop back to it; the && means that pop is only tried for the already checked item. Any
     * other tap moves the check mark by hand, empties the back stack and shows a new root for the
     * tab.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            boolean selected = false;
            if (checkedMenuItem.equals(item) && isCurrentTabSelected(item)) {
                return false;
            }
            checkedMenuItem.setChecked(false);
            checkedMenuItem = item;
            checkedMenuItem.setChecked(true);

            FragmentManager fm = getSupportFragmentManager();
            // popBackStack is asynchronous, so the count stays fixed during the loop and one pop
            // is queued per entry; the commit in showFragment is queued after them, leaving the
            // new root as the only entry.
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }

            switch(item.getItemId()) {
                case R.id.dashboard_bottom_menu_home:
                    AppLog.debugTagged("DashboardActivity","click bottomNav Home");
                    HomeFragment homeFragment = new HomeFragment();
                    showFragment(homeFragment);
                    break;
                case R.id.dashboard_bottom_menu_control:
                    AppLog.debugTagged("DashboardActivity", "click bottomNav Control");
                    // While the user is manually logged out, each tab except home shows a demo
                    // flow in place of its real page.
                    if (AppPrefs.isManualLogout(DashboardActivity.this)) {
                        showFragment(DemoFlowFragment.newInstance(DemoFlowFragment.DemoFlowType.ControlTab));
                    } else {
                        DashboardControlMainFragment controlFragment = new DashboardControlMainFragment();
                        showFragment(controlFragment);
                    }
                    break;
                case R.id.dashboard_bottom_menu_automation:
                    AppLog.debugTagged("DashboardActivity", "click bottomNav Automation");
                    if (AppPrefs.isManualLogout(DashboardActivity.this)) {
                        showFragment(DemoFlowFragment
                                .newInstance(DemoFlowFragment.DemoFlowType.AutomationTab));
                    } else {
                        // The guide flag is cleared and the intro activity is started, and the
                        // automation page is still shown under it.
                        if (AppPrefs.isAutomationGuideShown(DashboardActivity.this)) {
                            // Reset guide flag if user clicks from tab bar
                            AppPrefs.setAutomationGuideShown(DashboardActivity.this, false);
                            FirstIntroActivity.start(DashboardActivity.this, 1);
                        }
                        AutomationMainFragment automationMainFragment = new AutomationMainFragment();
                        showFragment(automationMainFragment);
                    }
                    break;
                case R.id.dashboard_bottom_menu_notify:
                    AppLog.debugTagged("DashboardActivity", "click bottomNav Notify");
                    // Clearing the preference together with the badge keeps refreshBadges from
                    // bringing the badge back until the unread observer sets the preference again.
                    AppPrefs.setNotifyPointShown(DashboardActivity.this, false);
                    BottomNavBadges.removeBadge(bottomNavigation, 3);
                    if(AppPrefs.isManualLogout(DashboardActivity.this)) {
                        showFragment(DemoFlowFragment.newInstance(DemoFlowFragment.DemoFlowType.NotifyTab));
                    } else {
                        NotificationListFragment notificationMainFragment = new NotificationListFragment();
                        showFragment(notificationMainFragment);
                    }
                    break;
                case R.id.dashboard_bottom_menu_manager:
                    AppLog.debugTagged("DashboardActivity", "click bottomNav Manager");
                    // The badge is removed at once, but the first-time flag is kept while manually
                    // logged out, so updateSettingsBadge adds the badge again on the next refresh.
                    if (AppPrefs.isDashboardManageFirstTime(DashboardActivity.this)) {
                        BottomNavBadges.removeBadge(bottomNavigation, 4);
                        if (!AppPrefs.isManualLogout(DashboardActivity.this)) {
                            AppPrefs.setDashboardManageFirstTime(DashboardActivity.this, false);
                        }
                    }
                    if (AppPrefs.isManualLogout(DashboardActivity.this)) {
                        showFragment(DemoFlowFragment.newInstance(DemoFlowFragment.DemoFlowType.ManageTab));
                    } else {
                        ManageMainFragment manageMainFragment = new ManageMainFragment();
                        showFragment(manageMainFragment);
                    }
                    break;
            }

            return selected;
        }
    };

    /**
     * Returns true when the tab's root fragment is already current, or when popFragmentTo with the
     * tab's root service name reports true; otherwise false, and navListener rebuilds the tab from
     * scratch.
     */
    private boolean isCurrentTabSelected(MenuItem item) {
        int selectedItemId = item.getItemId();

        switch(selectedItemId) {
            case R.id.dashboard_bottom_menu_home:
                if (currentFragment instanceof HomeFragment) {
                    return true;
                } else if (popFragmentTo("tab_home_info_main")) {
                    // Pops back until reaches HomeFragment
                    return true;
                }
                break;
            case R.id.dashboard_bottom_menu_control:
                if (currentFragment instanceof DashboardControlMainFragment)
                    return true;
                else if (popFragmentTo("tab_control_main")) return true;
                break;
            case R.id.dashboard_bottom_menu_automation:
                if (currentFragment instanceof AutomationMainFragment)
                    return true;
                else if (popFragmentTo("tab_automation_main")) return true;
                break;
            case R.id.dashboard_bottom_menu_notify:
                if (currentFragment instanceof NotificationListFragment)
                    return true;
                else if (popFragmentTo("tab_notification_main")) return true;
                break;
            case R.id.dashboard_bottom_menu_manager:
                if (currentFragment instanceof ManageMainFragment)
                    return true;
                else if (popFragmentTo("tab_setting_main")) return true;
                break;
        }

        return false;
    }

    @Override
    public void onServiceAreaReady(ServiceAreaManager manager) {
        updateSettingsBadge();
    }

    @Override
    public void onServiceAreaError(ServiceAreaManager manager, Throwable t) {

    }

    // AssociationListener methods
    @Override
    public void onInvitationReceived(Invitation invitation) {
        // Show tab badge on invitation is received
        updateSettingsBadge();
    }

    private void handleIntent(Intent intent) {
        // The parser's array becomes pendingTabs; index 0 becomes the root and null falls back to
        // a new HomeFragment, so currentTab is never left null here.
        pendingTabs = LaunchDirectingInfoParser.parseLaunchFragments(this, intent);

        // This is the fragment before we show the pending tabs
        if (pendingTabs != null) {
            currentTab = pendingTabs[0];
        } else {
            // Default tab is Home
            currentTab = new HomeFragment();
        }
    }
}
