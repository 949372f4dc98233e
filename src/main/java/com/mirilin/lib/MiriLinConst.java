/*
 * String constants for Wi-Fi security modes and user roles; SECURITY_NONE and ROLE_NONE hold the
 * same value, "none", so a bare string cannot tell them apart.
 */
package com.mirilin.lib;

public final class MiriLinConst {

    //security
    public static final String SECURITY_WPAPSK = "wpapsk";
    public static final String SECURITY_WPA2PSK = "wpa2psk";
    public static final String SECURITY_WEP = "wep";
    public static final String SECURITY_NONE = "none";

    //role
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_GUEST = "guest";
    public static final String ROLE_NONE = "none";

}
