/*
 * Stand-in for com.license4j.LicenseValidator (the maker's licence library; not served by any registry). A real
 * licence key is signed by the maker and checked against its public key or its licence server; neither can be had
 * here, so this stand-in refuses every key: no key, e-mail, date or setting gives LICENSE_VALID.
 */
package com.license4j;

import java.util.Date;

public class LicenseValidator {

    /** Offline check of a licence key issued to the given user: always refused. */
    public static License validate(String licenseKey, String publicKey, String email, String fullName, String company,
                                   int hardwareIdMethod) {
        return new License(ValidationStatus.LICENSE_INVALID, new LicenseText(null, 0));
    }

    /** Check of a licence text returned by the licence server: always refused. */
    public static License validate(String licenseText, String publicKey, String productId, String productEdition,
                                   String productVersion, Date currentDate, Date productReleaseDate) {
        return new License(ValidationStatus.LICENSE_INVALID, new LicenseText(productId, 0));
    }

    /** Asks the licence server for a key's licence text: the server refuses, so the answer is empty. */
    public static String internalOnlineKeyValidation(int attempt, String licenseKey, String licenseServer) {
        return "";
    }
}
