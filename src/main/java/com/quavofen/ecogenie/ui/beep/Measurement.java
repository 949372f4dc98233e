package com.quavofen.ecogenie.ui.beep;

import app.util.DecimalMath;

import java.text.DecimalFormat;

/**
 * Both readings are NaN until set. They are formatted with the pattern "0.0": one digit after the
 * point, at least one before.
 */
public class Measurement {

    private DecimalFormat formatter = new DecimalFormat("0.0");
    
    private double primary = Double.NaN;
    private double secondary = Double.NaN;

    public void setSecondary (double reading) {
        secondary = reading;
    }

    public void setPrimary (double reading) {
        primary = reading;
    }

    public double getPrimary() {
        return primary;
    }
    
    public String formatPrimary() {
        return formatter.format(DecimalMath.roundHalfUp(primary, 1));
    }
    
    public double getSecondary() {
        return secondary;
    }
    
    public String formatSecondary() {
        return formatter.format(DecimalMath.roundHalfUp(secondary, 1));
    }
}
