/*
 * Adds a readiness gate and a feature list on top of NDAccessory for devices whose capabilities
 * become known at run time. isReady needs both the base readiness and a service flag set through
 * setServiceReady. isFeatureSupport answers only after setSupportList has stored a non-null list.
 */
package com.mirilin.lib.accessory.device.limited;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

import java.util.List;

public abstract class LimitedNDAccessory<T, H extends AccessoryActionHandler> extends NDAccessory<T, H>
{
    private boolean isServiceReady = false;
    protected List<String> supportList;

    public LimitedNDAccessory(String uuid, String hostId, String serialNumber,
                              String manufacturer, String model, H actionHandler)
    {
        super(uuid, hostId, serialNumber, manufacturer, model, actionHandler);
    }

    /**
     * Throws AccessoryNotReadyException while no list has been set; with an empty list, every item
     * reports false.
     */
    public boolean isFeatureSupport(String supportItem) throws AccessoryNotReadyException
    {
        if (this.supportList == null)
            throw new AccessoryNotReadyException();

        return this.supportList.contains(supportItem);
    }

    @Override
    public boolean isReady()
    {
        return super.isReady() && this.isServiceReady;
    }

    /**
     * The list is kept by reference, not copied, and passing null makes isFeatureSupport throw
     * again.
     */
    public void setSupportList(List<String> list)
    {
        this.supportList = list;
    }

    public void setServiceReady(boolean isReady)
    {
        this.isServiceReady = isReady;
    }

    public enum GeneralStatus
    {
        ENABLED(0x41),
        DISABLED(0x42);
        private int code;
        GeneralStatus(int code)
        {
            this.code = code;
        }

        public int getCode() { return this.code; }
    }

    /**
     * Both exceptions extend RuntimeException, so callers do not have to catch or declare them.
     */
    public static class AccessoryNotReadyException extends RuntimeException
    {
        public AccessoryNotReadyException()
        {
            super("this accessory is initiating");
        }
    }

    public static class FeatureNotSupportException extends RuntimeException
    {
        public FeatureNotSupportException()
        {
            super("this feature is not supported");
        }
    }
}
