package com.quavofen.ecogenie.ui.accessorysetup;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 設定 Accessory 添加時, 要使用的設定檔
 * <p>包含兩項
 * <br>1 Device id, 根據 Accessory 而定不同的裝置 ID
 * <br>2 版本字串
 * <br>其中 1 是必需要設定的, 2 是可選 </p>
 */
public class SetupConfig implements Parcelable {

    //region Static Utilities

    /**
     * 做為 key 存入及取得 Bundle
     */
    public static String EXTRA_CONFIG = "config";

    /**
     * Returns null when the bundle has no entry under EXTRA_CONFIG.
     */
    public static SetupConfig fromBundle(Bundle bundle) {
        return bundle.getParcelable(EXTRA_CONFIG);
    }

    //endregion

    //region Getter

    private final int[] ids;
    private final String version;

    public int[] getIds() {
        return ids;
    }

    public String getVersion() {
        return version;
    }

    //endregion

    //region Constructor

    public SetupConfig(int[] ids) {
        this.ids = ids;
        this.version = null;
    }

    public SetupConfig(int[] ids, String version) {
        this.ids = ids;
        this.version = version;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the length, then the array, then
     * the version.
     */
    SetupConfig(Parcel in) {
        // The array is sized from the written length first, because readIntArray fills an existing
        // array of that size.
        ids = new int[in.readInt()];
        in.readIntArray(ids);
        version = in.readString();
    }

    //endregion

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ids.length);
        parcel.writeIntArray(ids);
        parcel.writeString(version);
    }

    public static final Creator<SetupConfig> CREATOR = new Creator<SetupConfig>() {
        @Override
        public SetupConfig createFromParcel(Parcel in) {
            return new SetupConfig(in);
        }

        @Override
        public SetupConfig[] newArray(int size) {
            return new SetupConfig[size];
        }
    };

    //endregion
}
