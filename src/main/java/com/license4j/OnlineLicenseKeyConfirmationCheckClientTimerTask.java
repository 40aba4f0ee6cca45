/*
 * Runs one online confirmation of a license key each time a timer fires, tracking consecutive
 * failures across runs. The server's reply is checked against the stored license's product ID,
 * edition, version and release date. Failures are tolerated up to the license's configured
 * maximum. After that, each further failure starts the handler on a new thread, and any valid
 * result resets the count.
 */
package com.license4j;

import java.util.Date;
import java.util.TimerTask;

/**
 * TimerTask for licensing performing Online License Key confirmation checks
 */
public class OnlineLicenseKeyConfirmationCheckClientTimerTask extends TimerTask {
	private final String licenseKey;
	private final String publicKey;
	private final String licenseServer;
	/**
	 * Counts consecutive failed runs and is kept between runs of this task.
	 */
	private int failureCount = 0;
	private final int maxFailureCount;
	private final Date currentProductReleaseDate;
	private final License license;
	private final String productEdition;
	private final String currentProductVersion;
	private final OnlineLicenseKeyCheckTimerHandler timerHandler;
	
	public OnlineLicenseKeyConfirmationCheckClientTimerTask(String licenseKey, String licenseServer, License license, final String productEdition, final String currentProductVersion, Date currentDate, Date currentProductReleaseDate, String publickey, OnlineLicenseKeyCheckTimerHandler onlineLicenseKeyCheckTimerHandler){
	    this.licenseKey = licenseKey;
	    this.publicKey = publickey;
	    this.license = license;
	    this.currentProductReleaseDate = currentProductReleaseDate;
	    this.productEdition = productEdition;
	    this.currentProductVersion = currentProductVersion;
	    this.licenseServer = licenseServer;	
	    maxFailureCount = license.getLicenseText().getOnlineKeyMaxFailureCount();
	    this.timerHandler = onlineLicenseKeyCheckTimerHandler;
	}
	
	@Override
	public void run() {
		String s = LicenseValidator.internalOnlineKeyValidation(0, licenseKey, this.licenseServer);
	
		License license = null;
		// A reply of 10 characters or fewer counts as a failure without being validated.
		if(s.length()>10){
			license = LicenseValidator.validate(s, publicKey, this.license.getLicenseText().getLicenseValidProductID(), productEdition, currentProductVersion, new Date(), currentProductReleaseDate);
		}
	    
		//If the license's validation status is not LICENSE_VALID
		if((license==null) || license.getValidationStatus() != ValidationStatus.LICENSE_VALID){
			// With a maximum of 2, the first two failures only count up and the third starts the
			// handler. The count stays at the maximum afterwards, so every later failure starts
			// another thread.
			if(failureCount < maxFailureCount) {
				failureCount ++;
				return;
			} else if(timerHandler != null){
				// Starting a thread lets run return without waiting for the handler.
				Thread thread = new Thread(timerHandler);
			    thread.start();			    				
			}
		} else {
			if(license.getValidationStatus() == ValidationStatus.LICENSE_VALID)
				failureCount = 0;
		} 				
	}
	
}
