/*
 * Singleton bean holding one mutable LicenseType value, null until set; every reader sees the last
 * value set by any caller.
 */
package com.ralrino.service;

import com.ralrino.entities.LicenseType;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")
public class LicenceTypeHolderHelper {
    private LicenseType temporaryLicenseType = null;

    public LicenseType getTemporaryLicenseType() {
        return temporaryLicenseType;
    }
    public void setTemporaryLicenseType(LicenseType lType) {
        this.temporaryLicenseType = lType;
    }
}
