/*
 * Stand-in for the cloud relay client's device status record (see LinkNextCloudClient).
 */
package io.mirilin.ndcloudclient;

public class DeviceStatus {
	public int type;
	public int statusCode;
	public String uuid;
	public String statusString;
}
