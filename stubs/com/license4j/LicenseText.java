/*
 * Stand-in for com.license4j.LicenseText (the maker's licence library; not served by any registry): the terms a
 * licence carries, here only the product it is valid for and how many failed online checks it allows.
 */
package com.license4j;

public class LicenseText {

    private final String licenseValidProductID;
    private final int onlineKeyMaxFailureCount;

    public LicenseText(String licenseValidProductID, int onlineKeyMaxFailureCount) {
        this.licenseValidProductID = licenseValidProductID;
        this.onlineKeyMaxFailureCount = onlineKeyMaxFailureCount;
    }

    public String getLicenseValidProductID() {
        return licenseValidProductID;
    }

    public int getOnlineKeyMaxFailureCount() {
        return onlineKeyMaxFailureCount;
    }
}
