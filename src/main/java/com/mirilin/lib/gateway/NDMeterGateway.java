package com.mirilin.lib.gateway;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * ゲートウェイの指定モデルへのインターフェースを定義する。<br />
 * このインターフェースを持つゲートウェイはメーターを収集する機能を持つゲートウェイとなる。
 */
public interface NDMeterGateway extends NDGateway {

    /**
     * メーターの設定を保存するクラス。
     */
    class MeterSetting {
        /**
         * データ送信間隔。
         */
        public int uploadInterval;

        /**
         * エラー発生時に再送する時間。
         */
        public int retryTime;

        /**
         * 隣接したメーターのデータ取得する間隔。
         */
        public int delayReadTime;

        /**
         * エラー発生時に次のモニタするデバイスに進む時間。
         */
        public int failDelayTime;

        /**
         * データ読み取りのタイムアウト時間。
         */
        public int timeout;

        /**
         * 前回送信した日付時刻。
         */
        public String syncTime;

        /**
         * データアップロード対象のメーター一覧。
         */
        public List<String> meterList = new ArrayList<>();

        /**
         * データアップロードの基準時間。
         */
        public String alignmentTime;
    }

    /**
     * スマートメーターの設定を保存するクラス。
     */
    class MeterConfig {
        /**
         * 基本設定。
         */
        public String timezone;

        /**
         * 基本設定。
         */
        public String uploadUrl;

        /**
         * ガスメーター設定。
         */
        public MeterSetting gasMeterSetting;

        /**
         * 水メーター設定。
         */
        public MeterSetting waterMeterSetting;

        /**
         * 電気メーター設定。
         */
        public MeterSetting elecMeterSetting;
    }

    /**
     * Wi-SUN FANの基本設定を保存するクラス。
     */
    class WisunFanConfig {
        /**
         * RSSI。
         */
        public String rssi;

        /**
         * Wi-SUN動作モードに利用できるモードのリスト。
         */
        public List<String> allow = new ArrayList<>();

        /**
         * Wi-SUN動作モード。
         */
        public String mode;

        /**
         * Wi-SUNロール。
         */
        public String role;

        /**
         * Wi-SUNチャネル範囲。
         */
        public WisunChannelRange range = new WisunChannelRange();
    }

    /**
     * Channel range carried by WisunFanConfig. Both bounds are plain strings, and this class
     * neither parses them nor checks that low is not above high.
     */
    class WisunChannelRange {
        public String low;
        public String high;
    }

    /**
     * One Modbus device entry. uuid, modelName, serialNumber and channelIndex are fixed at
     * construction, and the fields below can still be changed from the form before the list goes
     * to setModbusDevices.
     */
    class ModbusDevice {
        public final String uuid;
        public final String modelName;
        public final String serialNumber;
        /**
         * Stored as given, with no range check, and used as the last part of the default
         * deviceName.
         */
        public final int channelIndex;
        public String deviceName;
        /**
         * 以下のプロパティはフォームで設定できる値
         */
        public int deviceId = 65535;
        public String serialPort = "/dev/ttyUSB0";
        public int baudRate = -1; // -1 means not set
        public int serverId = -1; // -1 means not set

        public ModbusDevice(String uuid, String modelName, String serialNumber, int channelIndex) {
            this.uuid = uuid;
            this.modelName = modelName;
            this.serialNumber = serialNumber;
            this.channelIndex = channelIndex;
            // The default name joins the three parts with no separator. For example, model
            // "DAE-SMB250", serial "A12" and channel 1 give "DAE-SMB250A121". A null model or
            // serial appears as the text "null". The name stays mutable.
            deviceName = modelName + serialNumber + channelIndex;
        }

        /**
         * Only "DAE-SMB250" counts as multi-channel. "DAE-DEM540" and every unknown model give
         * false. Matching is exact and case-sensitive, and a null modelName throws
         * NullPointerException because a switch on a String calls hashCode.
         */
        public static boolean isMultiChannelDevice(String modelName) {
            switch (modelName) {
            case "DAE-SMB250":
                return true;
            // Listed to record that this model is single-channel. It falls through to the default
            // false.
            case "DAE-DEM540":
            default:
                return false;
            }
        }
    }

    /**
     * 設定されているスマートメーターの情報を取得する(非同期呼び出し)。
     * @param callback スマートメーター情報を取得した際の処理を行う関数。
     */
    void getMeterConfig(INDGatewayResultCallback<MeterConfig> callback);

    /**
     * 設定されているスマートメーターの情報を取得する(非同期呼び出し)。
     * @param callback スマートメーター情報を取得した際の処理を行う関数。
     * @param postHandler callbackの呼び先を用意する。
     */
    void getMeterConfig(INDGatewayResultCallback<MeterConfig> callback, Handler postHandler);

    /**
     * スマートメーターの情報を設定する(非同期呼び出し)。
     * @param meterConfig 送信する情報。
     * @param callback スマートメーター情報を設定した際の処理を行う関数。
     */
    void setMeterConfig(MeterConfig meterConfig, INDGatewayResultCallback<Void> callback);

    /**
     * スマートメーターの情報を設定する(非同期呼び出し)。
     * @param meterConfig 送信する情報。
     * @param callback スマートメーター情報を設定した際の処理を行う関数。
     * @param postHandler callbackの呼び先を用意する。
     */
    void setMeterConfig(MeterConfig meterConfig, INDGatewayResultCallback<Void> callback, Handler postHandler);

    /**
     * Wi-SUNのMACアドレスを取得する(非同期呼び出し)。
     * @param callback Wi-SUNのMACアドレスを取得した際の処理を行う関数。
     */
    void getWisunMacAddress(INDGatewayResultCallback<String> callback);

    /**
     * Wi-SUNのMACアドレスを取得する(非同期呼び出し)。
     * @param callback Wi-SUNのMACアドレスを取得した際の処理を行う関数。
     * @param postHandler callbackの呼び先を用意する。
     */
    void getWisunMacAddress(INDGatewayResultCallback<String> callback, Handler postHandler);

    /**
     * Wi-SUNの基本情報を取得する(非同期呼び出し)。
     * @param callback Wi-SUNの基本情報を取得した際の処理を行う関数。
     */
    void getWisunFanConfig(INDGatewayResultCallback<WisunFanConfig> callback);

    /**
     * Wi-SUNの基本情報を取得する(非同期呼び出し)。
     * @param callback Wi-SUNの基本情報を取得した際の処理を行う関数。
     * @param postHandler callbackの呼び先を用意する。
     */
    void getWisunFanConfig(INDGatewayResultCallback<WisunFanConfig> callback, Handler postHandler);

    /**
     * Wi-SUNの基本情報を設定する(非同期呼び出し)。
     * @param config Wi-SUN基本情報設定値
     * @param callback Wi-SUN基本情報を設定した際の処理を行う関数。
     */
    void setWisunFanConfig(WisunFanConfig config, INDGatewayResultCallback<Void> callback);

    /**
     * Wi-SUNの基本情報を設定する(非同期呼び出し)。
     * @param config Wi-SUN基本情報設定値
     * @param callback Wi-SUN基本情報を設定した際の処理を行う関数。
     * @param postHandler callbackの呼び先を用意する。
     */
    void setWisunFanConfig(WisunFanConfig config, INDGatewayResultCallback<Void> callback, Handler postHandler);

    /**
     * ModbusデバイスのListを取得する(非同期呼び出し)。
     * @param callback ModbusDeviceの情報を取得した際の処理を行う関数。
     */
    void getModbusDevices(INDGatewayResultCallback<List<ModbusDevice>> callback);

    /**
     * ModbusデバイスのListを取得する(非同期呼び出し)。
     * @param callback ModbusDeviceの情報を取得した際の処理を行う関数。
     * @param postHandler callbackの呼び先を用意する。
     */
    void getModbusDevices(INDGatewayResultCallback<List<ModbusDevice>> callback, Handler postHandler);

    /**
     * ModbusデバイスのListを設定する(非同期呼び出し)。
     * @param configList ModbusDeviceの設定。
     * @param callback ModbusDeviceの情報を設定した際の処理を行う関数。
     */
    void setModbusDevices(List<ModbusDevice> configList, INDGatewayResultCallback<Void> callback);

    /**
     * ModbusデバイスのListを設定する(非同期呼び出し)。
     * @param configList ModbusDeviceの設定。
     * @param callback ModbusDeviceの情報を設定した際の処理を行う関数。
     * @param postHandler callbackの呼び先を用意する。
     */
    void setModbusDevices(List<ModbusDevice> configList, INDGatewayResultCallback<Void> callback, Handler postHandler);
}
