/*
 * Answers permission queries from the access matrix, reading on each call the column for the tier
 * that LicenseService reports.
 */
package com.ralrino.service.security;

import com.ralrino.service.account.LicenseService;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessCheckerImpl implements AccessChecker {

    private HashMap<String, AccessMatrixItem> accessMatrix;
    private static final Logger LOGGER = Logger.getLogger(AccessCheckerImpl.class);

    @Autowired
    private LicenseService licenseService;


    /**
     * Runs before Spring injects licenseService, so only the matrix may be built here; getMatrix
     * gives this instance its own map.
     */
    public AccessCheckerImpl() {
        accessMatrix = AccessMatrixBuilder.getMatrix();
    }

    public boolean isGranted(String permission) throws UnknownPermissionException {
        if (!accessMatrix.containsKey(permission)) {
            LOGGER.error("Unknown permission: " + permission);
            throw new UnknownPermissionException("Unknown permission: " + permission);
        }
        AccessMatrixItem item = accessMatrix.get(permission);
        // Pro is tested first, so a license reporting both pro and premium gets the pro column,
        // and one reporting neither gets the free column.
        if (licenseService.isPro()) {
            return item.isGrantedForPro();
        } else if (licenseService.isPremium()) {
            return item.isGrantedForPremium();
        } else {
            return item.isGrantedForFree();
        }
    }

}
