/*
 * Turns the "launchDirectingInfo" extra that the notification intents carry into the stack of
 * fragments a screen should open. The string is first mapped to a small integer, and that integer
 * picks which fragments to build. For the member list it also reads a service-area id, looks up
 * that area's cubes through AssociationManager, and hands the first cube's name and uuid to the
 * member-list fragment. Null means nothing should be opened.
 */
package com.quavofen.nextenergy.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log.AppLog;
import app.model.AssociatedCube;
import app.model.AssociationManager;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.dashboard.fragment.control.DashboardControlMainFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationListFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ManageMainFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ShareListFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.SharedMemberListFragment;

import java.util.List;

public class LaunchDirectingInfoParser {

    /**
     * Returns the fragments outermost first, for example ManageMainFragment then ShareListFragment
     * for "to_share_list". It returns null when the extra is absent, when the string is
     * unrecognised (direct stays -1), or when the member-list lookup fails.
     */
    public static BaseFragment[] parseLaunchFragments(Context context, Intent intent) {
        AppLog.info("LaunchDirectingInfo", "Parsing: " + intent);

        String info = intent.getStringExtra("launchDirectingInfo");
        if (info == null) {
            return null;
        }

        // Keys match the strings MyFCMListenerService puts into its notification intents; -1 marks
        // an unknown value and falls to the final return null.
        int direct = -1;
        switch (info) {
            case "to_share_list":
                direct = 0;
                break;
            case "to_member_list":
                direct = 1;
                break;
            case "to_notification_list":
                direct = 2;
                break;
            case "to_control":
                direct = 3;
            default:
                break;
        }

        switch (direct) {

            case 0:
                return new BaseFragment[]{new ManageMainFragment(), new ShareListFragment()};
            case 1: {
                // The id travels under an extra whose key is the same "to_member_list" string,
                // read as an int. A missing extra gives -1, and zero or negative ids skip the
                // lookup, so the result is null.
                int serviceAreaId = intent.getIntExtra("to_member_list", -1);
                if (serviceAreaId > 0) {
                    AppLog.info("LaunchDirectingInfo", "ServiceAreaId: " + serviceAreaId);
                    ManageMainFragment manageMainFragment = new ManageMainFragment();
                    ShareListFragment shareListFragment = new ShareListFragment();
                    SharedMemberListFragment memberListFragment = new SharedMemberListFragment();
                    // Only the first cube of the area is used. Its name becomes the "title"
                    // argument and its uuid the "gateway_id" argument of the member-list fragment.
                    List<AssociatedCube> serviceArea = AssociationManager.initialize(context).getCubesInServiceArea(serviceAreaId);
                    if (serviceArea.size() > 0) {
                        AppLog.info("LaunchDirectingInfo", "cube: " + serviceArea.get(0).name);
                        Bundle args = new Bundle();
                        args.putString("title", serviceArea.get(0).name);
                        args.putString("gateway_id", serviceArea.get(0).uuid);
                        memberListFragment.setArguments(args);
                        return new BaseFragment[]{manageMainFragment, shareListFragment, memberListFragment};
                    } else {
                        // When no cube matches, the code breaks out of the switch, so the caller
                        // gets null rather than a partial stack.
                        AppLog.info("LaunchDirectingInfo", "not found (" + serviceAreaId + ") cube.");
                    }
                }
                break;
            }

            case 2:
                return new BaseFragment[]{new NotificationListFragment()};
            case 3:
                return new BaseFragment[]{new DashboardControlMainFragment()};
            default:
        }
        return null;
    }
}
