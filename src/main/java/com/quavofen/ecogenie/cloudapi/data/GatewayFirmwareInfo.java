/*
 * Holds a gateway's uuid, name and firmware version string. setFirmwareVersion also parses the
 * string into an NDGatewayFWVersion, which isPatchVersion then reads. Alias and note setters
 * discard their values.
 */
package com.quavofen.ecogenie.cloudapi.data;

import com.mirilin.lib.gateway.NDGatewayFWVersion;

/**
 * Gateway firmware information.
 */
public class GatewayFirmwareInfo {
  private String uuid;
  private String firmwareVersion;
  private String name;

  private NDGatewayFWVersion firmwareVersionInfo;

  public GatewayFirmwareInfo() { }

  public String getName() {
    return name;
  }

  public String getUuid() {
    return uuid;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setFirmwareVersion(String firmwareVersion) {
    // The string and its parsed form are set together here, and only here, so they stay in step.
    this.firmwareVersion = firmwareVersion;
    this.firmwareVersionInfo = NDGatewayFWVersion.stringToFirmwareVersion(firmwareVersion);
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Call this only after setFirmwareVersion; before that, firmwareVersionInfo is null and this
   * dereference throws. With integer patch values, the division makes any patch from 1000 to 1999
   * count as a patch version.
   */
  public boolean isPatchVersion() {
    return firmwareVersionInfo.patch/1000 == 1;
  }

    @SuppressWarnings("unused")
    public void setAlias(String alias) {
    }

    @SuppressWarnings("unused")
    public void setNote(String note) {
    }
}
