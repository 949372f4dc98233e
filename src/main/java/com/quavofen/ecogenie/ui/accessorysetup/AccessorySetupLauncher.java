/*
 * Maps each accessory setup type to its flow activity and launches that activity for a result.
 * start picks the activity and, for most types, builds a SetupConfig holding device ids and an
 * optional version string. createIntent attaches that config as a parcelable extra under
 * SetupConfig.EXTRA_CONFIG, so SetupConfig.fromBundle can read it back from the extras. The
 * gateway and smart meter flows get no config at all.
 */
package com.quavofen.ecogenie.ui.accessorysetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.ui.activity.BaseFlowActivity;

import com.quavofen.ecogenie.ui.accessorysetup.beep.BeepSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.ecocute.EcoCuteSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.omron.OmronSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.pixi.PixiSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.pwdboard.PWDBoardSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.rbt.RBTOmronSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.SmartMeterSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.solarpower.SolarPowerSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.storagebattery.StorageBatterySetupFlowActivity;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;

/**
 * 新增 Accesory 的入口
 */
public class AccessorySetupLauncher {

    /**
     * The setup flows offered; in start, each constant maps to exactly one flow activity.
     */
    public enum SetupType {
        GATEWAY,
        SMART_METER,
        PIXI,
        BEEP,
        OMRON_ENV,
        OMRON_RBT,
        SOLAR_POWER,        // 太陽能
        STORAGE_BATTERY,    // 儲能電池
        ECOCUTE,            // 熱泵
        PWDBOARD            // 配電盤
    }

    //region Static Utilities

    private static <ACTIVITY extends BaseFlowActivity> Intent createIntent(Context context, Class<ACTIVITY> clazz, SetupConfig config) {
        Intent intent = new Intent(context, clazz);
        // A null config adds no extra, so the started activity finds no value under the config
        // key.
        if (config != null)
            intent.putExtra(SetupConfig.EXTRA_CONFIG, config);
        return intent;
    }

    //endregion

    //region Public Operations

    public static void start(Context context, SetupType type) {
        Intent intent = null;
        // Passing a null type throws NullPointerException here, because switching on an enum
        // dereferences it.
        switch (type) {
            case GATEWAY:
                intent = createIntent(context, CubeSetupFlowActivity.class, null);
                break;
            case SMART_METER:
                intent = createIntent(context, SmartMeterSetupFlowActivity.class, null);
                break;
            case PIXI:
                // PIXI and BEEP pass two ids each and the two Omron types pass one each, and none
                // of these four passes a version, so getVersion returns null for them.
                intent = createIntent(context, PixiSetupFlowActivity.class, new SetupConfig(new int[]{1, 2}));
                break;
            case BEEP:
                intent = createIntent(context, BeepSetupFlowActivity.class, new SetupConfig(new int[]{3, 19}));
                break;
            case OMRON_ENV:
                intent = createIntent(context, OmronSetupFlowActivity.class, new SetupConfig(new int[]{0x29}));
                break;
            case OMRON_RBT:
                intent = createIntent(context, RBTOmronSetupFlowActivity.class, new SetupConfig(new int[]{0x30}));
                break;
            case SOLAR_POWER:
                // This and the next three types each pass a single id together with a version
                // string, so these are the only configs with a non-null version.
                intent = createIntent(context, SolarPowerSetupFlowActivity.class, new SetupConfig(new int[]{0xFFFD}, "3.3.1002"));
                break;
            case STORAGE_BATTERY:
                intent = createIntent(context, StorageBatterySetupFlowActivity.class, new SetupConfig(new int[]{0xFFFC}, "3.3.1002"));
                break;
            case ECOCUTE:
                intent = createIntent(context, EcoCuteSetupFlowActivity.class, new SetupConfig(new int[]{0xFFFB}, "3.3.1002"));
                break;
            case PWDBOARD:
                intent = createIntent(context, PWDBoardSetupFlowActivity.class, new SetupConfig(new int[]{0xFFF7}, "3.3.1002"));
                break;
        }
        // The context must be an Activity, since the cast fails otherwise. Request code 0 is
        // shared by every type, so the caller's result handler cannot tell the flows apart by that
        // code.
        if (context != null && null != intent) {
            ((Activity) context).startActivityForResult(intent, 0);
        }
    }

    //endregion
}
