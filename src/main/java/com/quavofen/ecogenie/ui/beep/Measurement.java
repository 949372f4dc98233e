/*
 * Holds one temperature and one humidity reading, each NaN until its setter runs, and turns either
 * into text by passing it through DecimalMath.roundHalfUp with one digit and then the "0.0"
 * pattern, which keeps one decimal place.
 */
package com.quavofen.ecogenie.ui.beep;

import app.util.DecimalMath;

import java.text.DecimalFormat;

public class Measurement {

    private DecimalFormat formatter = new DecimalFormat("0.0");
    
    private double temperature = Double.NaN;
    private double humidity = Double.NaN;

    public void setHumidity (double reading) {
        humidity = reading;
    }

    public void setTemperature (double reading) {
        temperature = reading;
    }

    public double getTemperature() {
        return temperature;
    }
    
    public String formatTemperature() {
        return formatter.format(DecimalMath.roundHalfUp(temperature, 1));
    }
    
    public double getHumidity() {
        return humidity;
    }
    
    public String formatHumidity() {
        return formatter.format(DecimalMath.roundHalfUp(humidity, 1));
    }
}
