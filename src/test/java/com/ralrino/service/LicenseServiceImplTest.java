/*
 * Checks the licence service through beans fetched with bean() instead of a context started here,
 * so settings changed here persist beyond the test and each test removes what it stored in
 * finally. The first test stores an email and key and expects the email-only check to be refused;
 * the second sets licence type, payment and trial times and reads which licence type results.
 */
package com.ralrino.service;

import static com.ralrino.RunningCallnote.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.ServerStandIn;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.account.LicenseService;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LicenseServiceImplTest {

    @Test
    void aStoredEmailAndKeyAreCheckedOnlineAsTheStartChecksThemAndRefused() throws Exception {
        SettingService settings = bean(SettingService.class);
        LicenseService licence = bean(LicenseService.class);
        settings.setEmail("john.roe@example.com");
        settings.setSetting("key", "4QH2-77ZC-KD9A-31XF");
        settings.setSetting("first-name", "John");
        settings.setSetting("last-name", "Roe");
        try {
            // The refusal shows in three places: the check returns false, the licence is not
            // valid, and the last verification is not marked offline.
            assertFalse(licence.checkEmailOnly(true, true));
            assertFalse(licence.isValid());
            assertFalse(settings.isLastOfflineVerification());
            // Waits for ServerStandIn to log the named check with the stored email, showing the
            // check was sent online.
            ServerStandIn.awaitLogged("check-with-email-only-3tier", "john.roe@example.com");
        } finally {
            // Clearing the offline licence keeps the refused key from affecting later tests.
            licence.clearOfflineLicense();
        }
    }

    @Test
    void theLicenceTypeHoldsWhilePaidOrOnTrial() throws Exception {
        SettingService settings = bean(SettingService.class);
        LicenseService licence = bean(LicenseService.class);
        // One day either side of now, so a stored pay or trial time is clearly in the future or
        // the past.
        long tomorrow = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        long yesterday = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        try {
            // With no licence settings stored, the type is REGULAR.
            assertEquals(LicenseType.REGULAR, licence.getLicense());

            settings.setSetting("license-type", LicenseType.PRO.toString());
            settings.setSetting("pay", tomorrow);
            // PRO holds while pay lies in the future.
            assertEquals(LicenseType.PRO, licence.getLicense());

            settings.setSetting("license-type", LicenseType.PREMIUM.toString());
            settings.setSetting("pay", yesterday);
            settings.setSetting("trial", tomorrow);
            // Payment has expired but the trial runs until tomorrow, so PREMIUM still holds.
            assertEquals(LicenseType.PREMIUM, licence.getLicense());

            settings.setSetting("trial", yesterday);
            // Once both lie in the past, the type falls back to REGULAR.
            assertEquals(LicenseType.REGULAR, licence.getLicense());
        } finally {
            settings.delete("license-type", "pay", "trial");
        }
    }
}
