/*
 * Decides once whether this device, named as manufacturer-model, is on a fixed blacklist. For
 * example, Meizu and M040 give Meizu-M040, which matches. mIsInBlackList starts true, so
 * isInBlackList reports blacklisted until init runs.
 */
package com.yy.shortvideo.model;

import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public enum DeviceBlacklistManager {
    INSTANCE;

    public boolean mIsInBlackList = true;

    private static final Set<String> blacklistDevices = new HashSet<String>(){
        {
            add("Meizu-M040");
        }
    };

    public void init() {
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String deviceName = deviceManufacturer + "-" + deviceModel;

        mIsInBlackList = !isDeviceSupportMediaCodec(deviceName);
    }

    public boolean isInBlackList() {
        return mIsInBlackList;
    }

    /**
     * Only the deviceName argument is checked against the set; a listed name returns false.
     */
    private boolean isDeviceSupportMediaCodec(String deviceName) {
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel        = Build.MODEL;
        String localDeviceName = deviceManufacturer + "-" + deviceModel;

        return !blacklistDevices.contains(deviceName);
    }
}
