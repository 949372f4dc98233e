/*
 * Declares the callbacks an NDPWDBoard accessory uses to report its readings, operation state and
 * channel data, each taking the sending board first.
 */
package com.mirilin.lib.accessory.device.limited.pwdboard.listener;

import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;

public interface INDPWDBoardDataListener
{
    /**
     * The three ChannelsRange callbacks each carry an int begin and an isLast flag rather than
     * readings, so a listener following successive ranges can tell from isLast when the final one
     * has arrived.
     */
    void onInstantCurrentChannelsRangeUpdated(NDPWDBoard pwdBoard, int begin, boolean isLast);
    void onInstantCurrentPhraseUpdated(NDPWDBoard pwdBoard, NDPWDBoard.Phrase phrase);
    void onInstantVoltagePhraseUpdated(NDPWDBoard pwdBoard, NDPWDBoard.Phrase phrase);
    void onInstantElectricEnergyUpdated(NDPWDBoard pwdBoard, int value);
    void onInstantConsumptionChannelsRangeUpdated(NDPWDBoard pwdBoard, int begin, boolean isLast);
    void onCumulativeConsumptionChannelsRangeUpdated(NDPWDBoard pwdBoard, int begin, boolean isLast);
    void onRatedChannelsNumberUpdated(NDPWDBoard pwdBoard, int value, boolean isSupported);
    void onCumulativeElectricEnergyUpdated(NDPWDBoard pwdBoard, int value, boolean isSupported);
    void onOperationStatusUpdated(NDPWDBoard pwdBoard, boolean isOn);
    void onChannelInfoUpdated(NDPWDBoard pwdBoard, NDPWDBoard.ChannelInfo channelInfo);
    void onCumulativeElectricEnergyUnitUpdated(NDPWDBoard pwdBoard, float unit);
    void onMasterRatedCapacityUpdated(NDPWDBoard pwdBoard, int value);
}
