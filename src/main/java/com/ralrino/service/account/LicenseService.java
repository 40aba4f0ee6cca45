/*
 * Declares the license and payment contract that the rest of the program relies on. It offers
 * string keys for request and response fields, getters for the site, registration and payment
 * URLs, and license checks that can fail with ConnectException or LicenseValidationException.
 * Premium, pro, recording-allowed and remaining-count state is exposed both as plain getters and
 * as JavaFX properties. It also declares payment charging, analytics events and free-minute
 * deduction, two of which take a ServiceType. No behaviour lives here; implementations decide how
 * each call is fulfilled.
 */
package com.ralrino.service.account;

import com.ralrino.dao.Call;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.LicenseValidationException;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.transcribe.ServiceType;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;

/**
 * Interface fields are implicitly public static final, so each key below is a shared compile-time
 * constant that callers and implementations can reference instead of repeating the literal.
 */
public interface LicenseService {


    /**
     * KEYWORD
     */
    String RANDOM_FIELD = "time";
    String RANDOM_VALUE = "random";
    String VALID = "valid";
    String TRIAL = "trial";
    String BUILD_VERSION = "buildVersion";
    String PAY = "pay";
    String PREMIUM = "payment_premium";
    String PRO = "payment_pro";

    String KEY_3TIERS_LICENSE_TYPE_WAS_CHANGED = "keyLicenseTypeWasChanged";
    String KEY_3TIERS_PRO_LICENSE_TYPE_PRICE_WAS_CHANGED = "key3tiersProLicenseTypePriceWasChanged";

    String HARDWARE_ID = "hardwareId";
    String RECORDS_NUMBER = "recordsNumber";
    String EMAIL = "email";
    String LANGUAGE = "language";
    String VERSION = "version";
    String ERROR = "error";
    String OS = "os";
    String LICENSE_TYPE = "licenseType";
    String TYPE = "type";

    String RECORD_NAMES = "recordNames";
    String NAMES = "names";
    String CLASSES = "classes";
    String PROCESSES = "processes";
    String CALL_LENGTH = "callLength";

    String TRANSCRIPTION_COST = "transcriptionCost";
    String PAYPAL_URL = "paypal_url";
    String PROFILE_ID = "customerProfileId";
    String PAYMENT_PROFILE_ID = "customerPaymentProfileId";
    String PAYMENT_TYPE = "paymentType";
    String CALL_ID = "callId";
    String TRANSCRIBE_RATE = "transcribeRate";
    String TRANSCRIBE_COST = "transcribeCost";

    String DOWNGRADE_DAYS = "downgrade_days";
    String DOWNGRADE_DESCRIPTION = "downgrade_description";
    String DOWNGRADE_DATE = "downgrade_date";

    String PAYMENT_ID = "paymentId";
    String IS_SUCCESSFUL = "isSuccessful";

    /**
     * Rate and free-minute keys exist separately for Watson and for Google rather than as one
     * shared key.
     */
    String TRANSCRIBE_RATE_WATSON = "transcribeRateWatson";
    String TRANSCRIBE_RATE_GOOGLE = "transcribeRateGoogle";
    String FREE_MINUTES_WATSON = "freeMinutesWatson";
    String FREE_MINUTES_GOOGLE = "freeMinutesGoogle";
    /**
     * URL
     */
    String getRecordRegisterUrl();

    String getDeveloperSiteUrl();

    String getAppSiteUrl();

    String getPremiumRegistrationUrl();

    String getProRegistrationUrl();

    String getVerifyUrl();

    String getProReturnUrl();

    String getGuideUrl();

    String getPayUrl();

    String getUpgradeUrl();

    /**
     * CHECK
     */
    boolean checkEmailOnly() throws ConnectException, LicenseValidationException;

    /**
     * Overload taking two flags; like the no-argument and online variants it declares both checked
     * exceptions, so callers must handle connection and validation failures.
     */
    boolean checkEmailOnly(boolean interrupt, boolean valid) throws ConnectException, LicenseValidationException;

    boolean checkEmailOnlyOnline() throws ConnectException, LicenseValidationException;

    boolean isOldPremium();

    boolean isPremium();

    boolean isPro();

    /**
     * Returns a raw HashMap, so callers get no type checking on entries and must cast values
     * themselves.
     */
    HashMap checkCustomerProfile(Call call) throws ConnectException, LicenseValidationException;

    LicenseType getLicense();

    void setTemporaryLicenseType(LicenseType licenseType);

    void clearOfflineLicense();

    /**
     * Observable JavaFX counterparts of isPremium, isPro, isRecordingAllowed and
     * getRemainedNumber, letting UI bindings react to changes.
     */
    BooleanProperty premiumProperty();

    BooleanProperty proProperty();

    boolean isRecordingAllowed();

    BooleanProperty recordingAllowedProperty();

    long getRemainedNumber();

    LongProperty remainedNumberProperty();

    /**
     * SERVICE
     */
    void register(Call call);

    boolean isValid();

    String getUpgradePayUrl();

    String getServerRegistrationUrl();

    String getUpgradeVersionUrl();

    String getCreatePaymentProfileUrl();

    /**
     * Among the service methods only this and subtractFreeMinutes declare ConnectException, so
     * callers of register, isValid and sendGoogleAnalyticsEvent need not handle it.
     */
    String chargeTranscribePayment(Long callId, ServiceType serviceType) throws ConnectException;

    void sendGoogleAnalyticsEvent(String category, String action, String label);

    void subtractFreeMinutes(long minutes, ServiceType serviceType) throws ConnectException;

}
