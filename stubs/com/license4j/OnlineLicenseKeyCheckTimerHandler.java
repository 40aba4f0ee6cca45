/*
 * Stand-in for com.license4j.OnlineLicenseKeyCheckTimerHandler (the maker's licence library; not served by any
 * registry): what OnlineLicenseKeyConfirmationCheckClientTimerTask runs once the online checks have failed too often.
 */
package com.license4j;

public interface OnlineLicenseKeyCheckTimerHandler extends Runnable {
}
