/*
 * A plain mutable holder for three strings. Each starts empty rather than null, so a getter
 * returns null only after a setter was given null.
 */
package com.evlevex.agent.network;

/**
 * The camera's model, firmware version and serial number, as read from its info.
 */
public class DeviceInfo {
    private String model = "";
    private String deviceVersion = "";
    private String serialNumber = "";

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
