/*
 * Callbacks for an NDRatoc's cached readings: humidity and temperature as floats, ambient light as
 * an int, and the latest sensing and IRDA data as strings.
 */
package com.mirilin.lib.accessory.device.ratoc.listener;

import com.mirilin.lib.accessory.device.ratoc.NDRatoc;

public interface INDRatocDataListener {

    void onRelativeHumidityUpdated(NDRatoc ratoc, float relativeHumidity);

    void onTemperatureUpdated(NDRatoc ratoc, float temperature);

    void onAmbientLightUpdated(NDRatoc ratoc, int ambientLight);

    void onLatestSensingDataUpdated(NDRatoc ratoc, String latestSensingData);

    void onIRDAUpdated(NDRatoc ratoc, String irdaData);

}
