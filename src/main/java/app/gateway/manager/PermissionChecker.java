package app.gateway.manager;

import android.content.Context;

import app.core.client.account.sync.ServiceAreaManager;
import app.log.ToastUtil;

import com.quavofen.nextenergy.R;

/**
 * Role-based feature checks for a gateway: the admin of the gateway's service area may use every
 * feature, a guest only those marked as open to guests. The role comes from ServiceAreaManager.
 * Callers name the one enum Feature also as Feature2 and Permission (the same constants).
 */
public class PermissionChecker {

    public enum Feature {
        ACCESSORY_SETTING(false),
        ADD_REMOVE_DEVICE(false),
        BUDGET_SETTING(false),
        CAMERA_FREQ(false),
        CAMERA_STREAM(true),
        CHANGE_ACCESSORY_NAME(false),
        CHANGE_PASSWORD(false),
        ELE_PLAN_SETTING(false),
        ENABLE_NOTIFICATION(true),
        FW_UPDATE(false),
        MEMBER(false),
        MOTION_SENSITIVITY(false),
        OTA(false),
        RESET_DEFAULT(false),
        SALE_ENERGY_ALERT(false),
        SECURITY(false),
        THERMO_THRESHOLD(false),
        WIFI_SETTING(false);

        private final boolean guestAllowed;

        Feature(boolean guestAllowed) {
            this.guestAllowed = guestAllowed;
        }
    }

    public interface Feature2 {
        Feature BUDGET_SETTING = Feature.BUDGET_SETTING;
        Feature CAMERA_STREAM = Feature.CAMERA_STREAM;
        Feature CHANGE_ACCESSORY_NAME = Feature.CHANGE_ACCESSORY_NAME;
        Feature CHANGE_PASSWORD = Feature.CHANGE_PASSWORD;
        Feature ELE_PLAN_SETTING = Feature.ELE_PLAN_SETTING;
        Feature MEMBER = Feature.MEMBER;
        Feature OTA = Feature.OTA;
        Feature RESET_DEFAULT = Feature.RESET_DEFAULT;
        Feature WIFI_SETTING = Feature.WIFI_SETTING;
    }

    public interface Permission {
        Feature BUDGET_SETTING = Feature.BUDGET_SETTING;
    }

    /**
     * True when the user's role on the gateway allows the feature; shows the denial toast when
     * asked to and the feature is not allowed.
     */
    public static boolean isAllowed(Context context, String gatewayId, Feature feature, boolean showToast) {
        boolean allowed = feature.guestAllowed
                || ServiceAreaManager.getInstance(context).isAdmin(gatewayId);
        if (!allowed && showToast) {
            ToastUtil.showToast(context, context.getString(R.string.str_general_permission_denied));
        }
        return allowed;
    }

    public static boolean isAllowed(Context context, String gatewayId, Feature feature) {
        return isAllowed(context, gatewayId, feature, false);
    }

    public static boolean checkPermission(Context context, String gatewayId, Feature feature) {
        return isAllowed(context, gatewayId, feature, false);
    }

    public static boolean hasPermission(Context context, String gatewayId, Feature feature, boolean showToast) {
        return isAllowed(context, gatewayId, feature, showToast);
    }

    public static boolean hasPermission(Context context, String gatewayId, Feature feature) {
        return isAllowed(context, gatewayId, feature, false);
    }

    public static boolean isFeatureEnabled(Context context, String gatewayId, Feature feature) {
        return isAllowed(context, gatewayId, feature, false);
    }

    public static boolean hasFeature(Context context, String gatewayId, Feature feature) {
        return isAllowed(context, gatewayId, feature, false);
    }
}
