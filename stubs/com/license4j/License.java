/*
 * Stand-in for com.license4j.License (the maker's licence library; not served by any registry): the result of a
 * licence check, as LicenseValidator gives it.
 */
package com.license4j;

public class License {

    private final ValidationStatus validationStatus;
    private final LicenseText licenseText;

    public License(ValidationStatus validationStatus, LicenseText licenseText) {
        this.validationStatus = validationStatus;
        this.licenseText = licenseText;
    }

    public ValidationStatus getValidationStatus() {
        return validationStatus;
    }

    public LicenseText getLicenseText() {
        return licenseText;
    }
}
