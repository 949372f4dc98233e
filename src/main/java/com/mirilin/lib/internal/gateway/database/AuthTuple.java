/*
 * Auth token and gateway uuid of one stored gateway, filled by the token-listing query.
 */
package com.mirilin.lib.internal.gateway.database;

public class AuthTuple {
    public String auth;
    public String uuid;
}
