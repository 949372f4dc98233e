/*
 * Holds a gateway firmware version as major, minor and patch numbers and compares versions,
 * including ones parsed from dotted strings. The patch number carries two parts: isModelMatch
 * checks patch / 1000, while the ordering checks compare only patch % 1000. The String overloads
 * parse with stringToFirmwareVersion and delegate to the object forms.
 */
package com.mirilin.lib.gateway;

public class NDGatewayFWVersion {
    public int major;
    public int minor;
    /**
     * For example, patch 2015 gives 2 for the model check and 15 for ordering.
     */
    public int patch;

    public NDGatewayFWVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Determines whether two gateway version are the same.
     */
    public static boolean isVersionEquals(NDGatewayFWVersion versionA, String versionBString) {
        // A string with fewer than three dot-separated parts parses to null, and the comparison
        // then throws NullPointerException on versionB.
        NDGatewayFWVersion versionB = stringToFirmwareVersion(versionBString);
        return isVersionEquals(versionA, versionB);
    }

    /**
     * Determines whether two gateway version are the same.
     */
    public static boolean isVersionEquals(NDGatewayFWVersion versionA, NDGatewayFWVersion versionB) {
        // This compares the whole patch, so 1.2.1005 and 1.2.2005 are not equal, even though
        // isVersionHigher reports neither one as higher.
        return (versionA.major == versionB.major)
                && (versionA.minor == versionB.minor)
                && (versionA.patch == versionB.patch);
    }

    /**
     * Determines whether both versions are for the same gateway model
     * (same patch / 1000).
     */
    public static boolean isModelMatch(NDGatewayFWVersion versionA, NDGatewayFWVersion versionB) {
        // This is integer division: 2015 / 1000 and 2999 / 1000 are both 2, so those versions
        // match, while 999 / 1000 is 0.
        return versionA.patch / 1000 == versionB.patch / 1000;
    }

    /**
     * Determines whether both versions are for the same gateway model
     * (same patch / 1000).
     */
    public static boolean isModelMatch(NDGatewayFWVersion versionA, String versionBString) {
        NDGatewayFWVersion versionB = stringToFirmwareVersion(versionBString);

        return isModelMatch(versionA, versionB);
    }

    /**
     * Determines whether VersionA > VersionB.
     */
    public static boolean isVersionHigher(NDGatewayFWVersion versionA, String versionBString) {
        NDGatewayFWVersion versionB = stringToFirmwareVersion(versionBString);

        return isVersionHigher(versionA, versionB);
    }

    /**
     * Determines whether VersionA > VersionB.
     */
    public static boolean isVersionHigher(NDGatewayFWVersion versionA, NDGatewayFWVersion versionB) {
        // Versions are ordered by major, then minor, then patch % 1000. So 1.3.0 beats 1.2.999 on
        // minor, and 1.2.1010 beats 1.2.2005 because 10 > 5.
        if (versionA.major > versionB.major
                || (versionA.major == versionB.major && versionA.minor > versionB.minor)
                || (versionA.major == versionB.major && versionA.minor == versionB.minor && versionA.patch % 1000 > versionB.patch % 1000))
            return true;

        return false;
    }

    /**
     * Determines whether VersionA >= VersionB.
     */
    public static boolean isVersionHigherOrEqual(NDGatewayFWVersion versionA, String versionBString) {
        NDGatewayFWVersion versionB = stringToFirmwareVersion(versionBString);

        return isVersionHigherOrEqual(versionA, versionB);

    }

    /**
     * Determines whether VersionA >= VersionB.
     */
    public static boolean isVersionHigherOrEqual(NDGatewayFWVersion versionA, NDGatewayFWVersion versionB) {
        if (versionA.major > versionB.major
                || (versionA.major == versionB.major && versionA.minor > versionB.minor)
                || (versionA.major == versionB.major && versionA.minor == versionB.minor
                && versionA.patch % 1000 >= versionB.patch % 1000))
            return true;

        return false;
    }


    public static NDGatewayFWVersion stringToFirmwareVersion(String string) {
        String[] versionSplit = string.split("\\.");
        if (versionSplit.length >= 3)
            return new NDGatewayFWVersion(Integer.parseInt(versionSplit[0])
                    , Integer.parseInt(versionSplit[1])
                    , Integer.parseInt(versionSplit[2]));
        return null;
    }

    /**
     * Determines whether this version >= VersionB.
     */
    public boolean isVersionHigherOrEqual(NDGatewayFWVersion versionB) {
        NDGatewayFWVersion versionA = this;
        // The strict test and the equality test below together give the same result as the static
        // isVersionHigherOrEqual.
        if (versionA.major > versionB.major
                || (versionA.major == versionB.major && versionA.minor > versionB.minor)
                || (versionA.major == versionB.major && versionA.minor == versionB.minor
                && versionA.patch % 1000 > versionB.patch % 1000))
            return true;
        else if (versionA.major == versionB.major
                && versionA.minor == versionB.minor
                && versionA.patch % 1000 == versionB.patch % 1000)
            return true;
        return false;
    }

}
