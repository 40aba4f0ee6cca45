/*
 * Manages the application's license state. It builds server and payment URLs from injected
 * properties, validates the user's email online or offline, and exposes premium, pro and
 * recording-allowance state as JavaFX properties. checkEmailOnly chooses the path from
 * connectivity and a reachability probe. The online path posts an encrypted JSON request and
 * checks that the server echoes the request time. On success it stores license type, dates, names
 * and key in the settings, which the offline path later reads with the license4j validator. The
 * instance keeps the isValid flag, a cached hardware id and lazily created properties that are
 * refreshed after each online check and each temporary license change.
 */
package com.ralrino.service;

import com.ralrino.Constant;
import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.entities.LicenseType;
import com.ralrino.i18n.GoogleSpeechLanguages;
import com.ralrino.i18n.WatsonLanguages;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.security.AccessCheckerObserver;
import com.ralrino.service.transcribe.ServiceType;
import com.ralrino.tools.CryptUtil;
import com.ralrino.tools.NetUtil;
import com.ralrino.ui.listener.SubtitlesListener;
import com.license4j.HardwareID;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators and configuration values are injected as fields, so every
 * method here relies on injection having completed before it is called.
 */
@Component
public class LicenseServiceImpl implements LicenseService {

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private SettingService settingService;

    @Autowired
    private LicenceTypeHolderHelper licenceTypeHolder;

    @Autowired
    private StatusService statusService;

    @Autowired
    private VersionService versionService;

    @Autowired
    private AccessCheckerObserver accessCheckerObserver;

    @Autowired
    private SubtitlesListener subtitlesListener;

    @Autowired
    private SQSService sqsService;

    /**
     * Base payment address; getPayUrl appends a query string to it, and getUpgradeUrl then appends
     * further parameters with '&'.
     */
    @Value("${pay.url}")
    private String payUrl;

    @Value("${pay.seller}")
    private String paySeller;

    /**
     * MessageFormat pattern; any {0}, {1} and {2} placeholders in it receive protocol, host and
     * app name in that order (see getPremiumUrl).
     */
    @Value("${server.premium.url}")
    private String premiumUrl;

    /**
     * Same placeholder scheme as premiumUrl, filled by getProUrl.
     */
    @Value("${server.pro.url}")
    private String proUrl;

    @Value("${server.host}")
    private String serverHost;

    @Value("${server.app.name}")
    private String serverAppName;

    @Value("${server.protocol}")
    private String serverProtocol;

    @Value("${server.app.site}")
    private String serverAppSite;

    @Value("${server.developer.site}")
    private String serverDeveloperSite;

    /**
     * Together with payTrialUnit, fills the p1 and t1 trial parameters of the upgrade URL.
     */
    @Value("${pay.trial.time}")
    private String payTrialTime;

    @Value("${pay.trial.unit}")
    private String payTrialUnit;

    /**
     * Public key tried first by isValid(key, email, first, last); the old key below is used only
     * when this one does not validate.
     */
    @Value("${license4j.public}")
    private String license4jPublic;

    @Value("${license4j.public.old}")
    private String license4jPublicOld;

    @Value("${upgrade.pay.url}")
    private String upgradePayUrl;

    @Value("${server.registration.url}")
    private String serverRegistrationUrl;

    /**
     * Cached result of getHardwareId; stays null until that method is first called.
     */
    private String hardwareId;

    /**
     * Created lazily by remainedNumberProperty(); holds the monthly limit minus records used,
     * never below 0.
     */
    private LongProperty remainedNumberProperty;
    private BooleanProperty recordingAllowedProperty;
    /**
     * Both license properties are created on first access and then set by hand, not bound, so they
     * change only when checkEmailOnlyOnline or setTemporaryLicenseType recompute them.
     */
    private BooleanProperty premiumProperty = null;
    private BooleanProperty proProperty = null;

    /**
     * Result of the most recent validation; false until a check has run.
     */
    private boolean isValid;

    private static final Logger LOGGER = Logger.getLogger(LicenseServiceImpl.class);

    private String getPremiumUrl() {
        return MessageFormat.format(premiumUrl, serverProtocol, serverHost, serverAppName);
    }

    private String getProUrl() {
        return MessageFormat.format(proUrl, serverProtocol, serverHost, serverAppName);
    }

    @Override
    public String getRecordRegisterUrl() {
        return MessageFormat.format("{0}://{1}/{2}/records/register", serverProtocol, serverHost, serverAppName);
    }

    @Override
    public String getDeveloperSiteUrl() {
        return serverProtocol + "://" + serverDeveloperSite;
    }

    @Override
    public String getAppSiteUrl() {
        return serverProtocol + "://" + serverAppSite;
    }

    @Override
    public String getPremiumRegistrationUrl() {
        // Query values are inserted as given, without URL encoding; calling getHardwareId here may
        // generate and cache the id.
        return MessageFormat.format("{0}?dialog=buy&version={1}&hardware={2}&download=false&language={3}", getPremiumUrl(), versionService.getVersion(), getHardwareId(), messageSource.getLanguage());
    }

    @Override
    public String getProRegistrationUrl() {
        return MessageFormat.format("{0}?dialog=buy&version={1}&hardware={2}&download=false&language={3}", getProUrl(), versionService.getVersion(), getHardwareId(), messageSource.getLanguage());
    }

    @Override
    public String getVerifyUrl() {
        return MessageFormat.format("{0}?dialog=verify&version={1}&hardware={2}&download=false&language={3}", getPremiumUrl(), versionService.getVersion(), getHardwareId(), messageSource.getLanguage());
    }

    @Override
    public String getProReturnUrl() {
        // The email is not encoded here; getUpgradeUrl encodes this whole URL before embedding it
        // as the return parameter.
        return MessageFormat.format("{0}?dialog=congratulation&download=false&email={1}&language={2}", getProUrl(), settingService.getEmail(), messageSource.getLanguage());
    }

    @Override
    public String getGuideUrl() {
        return MessageFormat.format("{0}://{1}/{2}/guide?version={3}&language={4}", serverProtocol, serverHost, serverAppName, versionService.getVersion(), messageSource.getLanguage());
    }

    private String getCheckUrl() {
        return MessageFormat.format("{0}://{1}/{2}/version", serverProtocol, serverHost, serverAppName);
    }

    @Override
    public String getPayUrl() {
        // The timestamp makes every call return a different address, e.g. payUrl "x" yields
        // "x?t=<current millis>", so the result already contains '?' and more parameters must join
        // with '&'.
        return payUrl + "?t=" + new Date().getTime();
    }

    @Override
    public String getUpgradeUrl() {
        // Placeholders: {0} pay URL with its time parameter, {1} seller, {2} and {3} trial time
        // and unit, {4} the user's email as the custom field, {5} the encoded return URL.
        final String url = "{0}&business={1}&cmd=_xclick-subscriptions&lc=US&item_name=Callnote&no_note=1&no_shipping=1&rm=1&a1=0.00&p1={2}&t1={3}&src=1&a3=9.95&p3=1&t3=Y&currency_code=USD&bn=PP-SubscriptionsBF:btn_subscribe_SM.gif:NonHosted&custom={4}&return={5}";

        String returnUrl = getProReturnUrl();
        try {
            // Encoding is needed because the return URL carries its own '?' and '&', which would
            // otherwise split into parameters of the outer URL. UTF-8 is a charset every Java
            // runtime supports, so the raw-URL fallback in the catch is not reached in practice.
            returnUrl = URLEncoder.encode(returnUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return MessageFormat.format(url, getPayUrl(), paySeller, payTrialTime, payTrialUnit, settingService.getEmail(), returnUrl);
    }

    /**
     * @throws ConnectException
     *             if connect fails
     * @throws LicenseValidationException
     *             if user email or key not correct
     */
    @Override
    public boolean checkEmailOnly() throws ConnectException, LicenseValidationException {
        // Defaults: a fresh connectivity check and permission to fall back to offline validation.
        return checkEmailOnly(false, true);
    }

    /**
     * @throws ConnectException
     *             if connect fails
     * @throws LicenseValidationException
     *             if user email or key not correct
     */
    @Override
    public boolean checkEmailOnly(boolean useCachedConnection, boolean validateOffline) throws ConnectException, LicenseValidationException {
        // The caching flag is passed straight to NetUtil.
        boolean hasConnection = NetUtil.hasInternetConnection(useCachedConnection);
        // The server is probed only when an internet connection exists, so no request is sent
        // while offline.
        boolean isAccessible = hasConnection && isAccessible();
        boolean validForOfflineCheck = false;
        // Offline fallback runs only when the stored email, key and both names are present and the
        // caller allows it. Otherwise ConnectException is thrown, with "error.license.validate"
        // when online but the server is unreachable and "no.internet.connection" when there is no
        // connection.
        if (!hasConnection || !isAccessible) {
            validForOfflineCheck = isValidForOfflineCheck();
            if (!validForOfflineCheck || !validateOffline) {
                String message = messageSource.getMessage(hasConnection ? "error.license.validate" : "no.internet.connection");
                LOGGER.error("Validation offline data verification error");
                throw new ConnectException(message);
            }
        }

        // This flag is true only in the fallback case, because it is computed only when the
        // network or server is unavailable.
        if (validForOfflineCheck) {
            setIsValid(isValidOffline());
            settingService.setSetting("offline-verification-used", true);
        } else {
            settingService.setSetting("offline-verification-used", false);
            setIsValid(checkEmailOnlyOnline());
        }
        return isValid();
    }

    /**
     * Sends a GET to the version endpoint and returns true only for HTTP 200; any Throwable is
     * logged and counts as unreachable.
     */
    private boolean isAccessible() {
        boolean isAccessible = false;
        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpGet get = new HttpGet(getCheckUrl());
            HttpResponse response = client.execute(get);
            isAccessible = response.getStatusLine().getStatusCode() == 200;
            ((CloseableHttpClient) client).close();
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
        return isAccessible;
    }

    /**
     * @throws ConnectException
     *             if connect fails
     * @throws LicenseValidationException
     *             if user email or key not correct
     */
    @Override
    public boolean checkEmailOnlyOnline() throws ConnectException, LicenseValidationException {
        // A blank email makes the license invalid without any request, and this early return skips
        // the premium/pro property refresh at the end.
        if (StringUtils.isBlank(settingService.getEmail())) {
            setIsValid(false);
            return isValid();
        }

        // Stored as the string "0", while checkEmailOnly writes the boolean false under the same
        // key.
        settingService.setSetting("offline-verification-used", "0");
        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(MessageFormat.format("{0}://{1}/{2}/check-with-email-only-3tier", serverProtocol, serverHost, serverAppName));

            JSONObject requestBody = new JSONObject();
            // The current millis acts as a nonce; the response must echo it under "time" for the
            // license to be accepted.
            long randomValue = System.currentTimeMillis();
            requestBody.put("time", randomValue)
                    .put("email", settingService.getEmail())
                    .put("hardwareId", getHardwareId())
                    .put("language", messageSource.getLanguage())
                    .put("version", versionService.getVersion())
                    .put("os", SystemOS.getOs());

            LOGGER.info("Checking email " + settingService.getEmail() + " with hardware id " + getHardwareId() + " with language " + messageSource.getLanguage());
            // A null result from encryption throws NullPointerException here, and it reaches the
            // caller because only IOException and SQLException are caught below.
            post.setEntity(new StringEntity(Objects.requireNonNull(CryptUtil.encrypt(requestBody.toString()))));
            HttpResponse response = client.execute(post);

            // On a non-200 status the previous isValid value is kept and ConnectException is
            // thrown.
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Got wrong status line: " + response.getStatusLine());
                throw new ConnectException(messageSource.getMessage("error.license.validate"));
            }

            String data = IOUtils.toString(response.getEntity().getContent());

            if (data != null) {
                JSONObject responseBody;
                try {
                    // Any decryption or JSON parse failure becomes ConnectException with the
                    // "status.license.checking.invalid" message.
                    responseBody = new JSONObject(Objects.requireNonNull(CryptUtil.decrypt(data)));
                } catch (Exception e) {
                    throw new ConnectException(messageSource.getMessage("status.license.checking.invalid"));
                }

                // Valid only when the echoed time equals the sent value and "valid" is true, e.g.
                // sent 1000 and echoed 999 gives false even if "valid" is true. If either key is
                // missing, the org.json getters throw an unchecked JSONException that is not
                // caught here.
                setIsValid(responseBody.getLong("time") == randomValue && responseBody.getBoolean("valid"));
                // The flag is already set when this exception is thrown, and the record names,
                // version, settings and property refresh below are skipped.
                if (responseBody.has("error")) {
                    throw new LicenseValidationException(responseBody.getString("error"));
                }

                // A failure while storing record names is only logged, so bad entries do not block
                // validation.
                if (responseBody.has("recordNames")) {
                    try {
                        saveRecordSettings(responseBody.getJSONArray("recordNames"));
                    } catch (Throwable e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }

                // The latest build is updated only when both keys are present.
                if (responseBody.has("buildVersion") && responseBody.has("build")) {
                    versionService.setLatest(responseBody.getString("buildVersion"), responseBody.getString("build"));
                }

                // Settings are stored only for a valid response; the key and names saved there are
                // what offline validation reads later.
                if (isValid()) {
                    saveSettings(responseBody);
                }
            }

            ((CloseableHttpClient) client).close();

        } catch (IOException | SQLException e) {
            LOGGER.error("Validation error", e);
            throw new ConnectException(messageSource.getMessage("error.license.validate"));
        }

        // Clearing the temporary type already recomputes both properties; the next two lines set
        // them again from the newly stored license.
        setTemporaryLicenseType(null);
        premiumProperty().setValue(getLicense() == LicenseType.PREMIUM);
        proProperty().setValue(getLicense() == LicenseType.PRO);
        return isValid();
    }

    private void saveSettings(JSONObject responseBody) throws SQLException {
        // optLong yields 0 when the key is absent, which resets the local record counter.
        long numberOfRecords = responseBody.optLong("recordsNumber");
        settingService.setRecordsNumber(numberOfRecords);

        // Absent trial, pay and name keys delete the stored values, so earlier data is not kept
        // once the server stops sending it.
        if (responseBody.has("trial")) {
            settingService.setSetting("trial", responseBody.getLong("trial"));
        } else {
            settingService.delete("trial");
        }

        if (responseBody.has("pay")) {
            settingService.setSetting("pay", responseBody.getLong("pay"));
            LOGGER.info("Current pay date: " + settingService.getPayDate().toString());
        } else {
            settingService.delete("pay");
        }

        // Premium is checked after pro, so a response with both keys gives PREMIUM and one with
        // neither gives REGULAR.
        LicenseType currentLicenseType = LicenseType.REGULAR;
        if (responseBody.has("payment_pro")) {
            currentLicenseType = LicenseType.PRO;
        }

        if (responseBody.has("payment_premium")) {
            currentLicenseType = LicenseType.PREMIUM;
        }

        LOGGER.info("Current license: " + currentLicenseType.toString());

        settingService.setSetting("license-type", currentLicenseType.toString());
        // The observers are reloaded after the license type is written, so they read the new type.
        accessCheckerObserver.reloadLicenseType();
        subtitlesListener.changeSubtitlesCheckbox();
        // Uses the limit for the type just stored, e.g. limit 10 with 12 used gives max(-2, 0) =
        // 0.
        remainedNumberProperty.setValue(Math.max(getMaxRecordsPerMoth() - settingService.getRecordsNumber(), 0));

        if (responseBody.has("first-name")) {
            settingService.setSetting("first-name", responseBody.getString("first-name"));
        } else {
            settingService.delete("first-name");
        }

        if (responseBody.has("last-name")) {
            settingService.setSetting("last-name", responseBody.getString("last-name"));
        } else {
            settingService.delete("last-name");
        }

        // Key, first name and last name are exactly the values isValidForOfflineCheck requires
        // besides the email.
        if (responseBody.has("key")) {
            settingService.setSetting("key", responseBody.getString("key"));
        } else {
            settingService.delete("key");
        }
    }

    /**
     * Each element needs a "type" equal to a ConversationType constant name; otherwise valueOf
     * throws and ends the loop. The caller only logs this, so entries handled earlier stay saved.
     */
    private void saveRecordSettings(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ConversationType type = ConversationType.valueOf(object.getString("type"));
            if (object.has("names")) {
                settingService.setRecordWindowNames(type, getValues(object.getJSONArray("names"), type, "names"));
            }

            if (object.has("classes")) {
                settingService.setRecordWindowClasses(type, getValues(object.getJSONArray("classes"), type, "classes"));
            }

            if (object.has("processes")) {
                settingService.setConversationProcesses(type, getValues(object.getJSONArray("processes"), type, "processes"));
            }
        }
    }

    /**
     * Copies the array's strings in order; type and key are used only in the log line.
     */
    private List<String> getValues(JSONArray array, ConversationType type, String key) {
        List<String> values = new ArrayList<String>();
        for (int j = 0; j < array.length(); j++) {
            values.add(array.getString(j));
        }
        LOGGER.info("Got type " + type + " with " + key + " " + StringUtils.join(values, "; "));
        return values;
    }

    @Override
    public BooleanProperty premiumProperty() {
        if (premiumProperty == null) {
            premiumProperty = new SimpleBooleanProperty(getLicense() == LicenseType.PREMIUM);
        }
        return premiumProperty;
    }

    @Override
    public BooleanProperty proProperty() {
        if (proProperty == null) {
            proProperty = new SimpleBooleanProperty(getLicense() == LicenseType.PRO);
        }
        return proProperty;
    }

    @Override
    public boolean isRecordingAllowed() {
        return recordingAllowedProperty().getValue();
    }

    @Override
    public BooleanProperty recordingAllowedProperty() {
        if (recordingAllowedProperty == null) {
            // Recording is allowed when records remain or the license is pro, and the email
            // setting is non-empty. Because it is a binding, it follows those properties
            // automatically once created.
            BooleanBinding limitBinding = remainedNumberProperty().greaterThan(0).or(proProperty());

            BooleanBinding authBinding = settingService.getPropertyString("email").isNotEmpty();

            recordingAllowedProperty = new SimpleBooleanProperty();
            recordingAllowedProperty.bind(limitBinding.and(authBinding));
        }
        return recordingAllowedProperty;
    }

    @Override
    public long getRemainedNumber() {
        return remainedNumberProperty().getValue();
    }

    /**
     * Premium gets MAX_RECORDS_PER_MONTH and every other type the regular limit; pro users get
     * past the limit through proProperty in recordingAllowedProperty rather than here.
     */
    private Long getMaxRecordsPerMoth() {
        return isPremium() ? Constant.MAX_RECORDS_PER_MONTH : Constant.MAX_RECORDS_PER_MONTH_FOR_REGULAR_LICENSE;
    }

    @Override
    public LongProperty remainedNumberProperty() {
        // On first call this seeds the value and listens to the stored monthly record count.
        // Non-numeric values are ignored, and the limit is re-read on every change, so the current
        // license type applies.
        if (remainedNumberProperty == null) {
            remainedNumberProperty = new SimpleLongProperty(Math.max(getMaxRecordsPerMoth() - settingService.getRecordsNumber(), 0));
            settingService.getPropertyString("records-number-this-month").addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                if (NumberUtils.isNumber(newValue)) {
                    remainedNumberProperty.setValue(Math.max(getMaxRecordsPerMoth() - NumberUtils.toLong(newValue), 0));
                }
            });
        } else {
            // Later calls recompute from the stored count, so each access also reflects a license
            // change.
            remainedNumberProperty.setValue(Math.max(getMaxRecordsPerMoth() - settingService.getRecordsNumber(), 0));
        }

        return remainedNumberProperty;
    }

    @Override
    public void register(Call call) {
        // Null calls and calls shorter than CALL_REGISTRATION_DURATION_THRESHOLD are neither
        // counted nor sent.
        if (call == null || call.getLengthInMillis() < Constant.CALL_REGISTRATION_DURATION_THRESHOLD) {
            LOGGER.info("No need to register " + call);
            return;
        }
        // The local count rises before the connectivity check, so offline calls still use up the
        // allowance; the setting change also updates remainedNumberProperty through its listener.
        settingService.setRecordsNumber(settingService.getRecordsNumber() + 1);

        if (!NetUtil.hasInternetConnection()) {
            statusService.appendMessage(messageSource.getMessage("no.internet.connection"), StatusService.Status.FAILED);
            return;
        }

        HttpClient client = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(getRecordRegisterUrl());

        JSONObject requestBody = new JSONObject();
        long randomValue = System.currentTimeMillis();
        try {
            // Unlike the other requests, this body uses "random" instead of "time" and is sent
            // unencrypted; the decrypted response is only logged at debug level.
            requestBody.put("random", randomValue).put("type", call.getType()).put("licenseType", getLicense()).put("os", SystemOS.getOs()).put("email", settingService.getEmail());
            post.setEntity(new StringEntity(requestBody.toString()));
            LOGGER.debug("Response: " + CryptUtil.decrypt(IOUtils.toString(client.execute(post).getEntity().getContent())));

            ((CloseableHttpClient) client).close();
            LOGGER.info("Registered call");
        } catch (Throwable e) {
            // Any failure while sending is logged only; the count increment above is kept.
            LOGGER.error(e.getMessage(), e);
        }

    }

    /**
     * All four stored values must be non-empty for the offline path to be allowed.
     */
    private boolean isValidForOfflineCheck() {
        return !StringUtils.isEmpty(settingService.getEmail()) && !StringUtils.isEmpty(settingService.getKey()) && !StringUtils.isEmpty(settingService.getSettingValue("first-name"))
                && !StringUtils.isEmpty(settingService.getSettingValue("last-name"));
    }

    private boolean isValidOffline() {
        return isValid(settingService.getKey(), settingService.getEmail(), settingService.getSettingValue("first-name"), settingService.getSettingValue("last-name"));
    }

    /**
     * Validate email and key.
     * @return true if email and key correct.
     */
    public boolean isValid(String licenseKey, String email, String firstName, String lastName) {
        // The licensed name is checked as first and last name joined by a single space, e.g. "Ann"
        // and "Lee" give "Ann Lee".
        String fullName = firstName + " " + lastName;

        // Checked against the current public key first, then the old one; the license is valid if
        // either returns LICENSE_VALID.
        boolean isValid = LicenseValidator.validate(licenseKey, license4jPublic, email, fullName, "RalriNo", 0).getValidationStatus() == ValidationStatus.LICENSE_VALID;
        if (!isValid) {
            isValid = LicenseValidator.validate(licenseKey, license4jPublicOld, email, fullName, "RalriNo", 0).getValidationStatus() == ValidationStatus.LICENSE_VALID;
        }

        return isValid;
    }

    public String getHardwareId() {
        // Computed from the volume serial number on first use and cached; a blank cached value
        // triggers another computation.
        if (StringUtils.isBlank(hardwareId)) {
            hardwareId = HardwareID.getHardwareIDFromVolumeSerialNumber();
            LOGGER.info("Generated hardware id: " + hardwareId);
        }

        return hardwareId;
    }

    private boolean isPayOrTrialDateLaterThanNow() {
        // A missing date counts as 0 and so never beats the current time, e.g. no pay date and a
        // future trial date still return true.
        long pay = settingService.getPayDate() != null ? settingService.getPayDate().getTime() : 0;
        long trial = settingService.getTrialDate() != null ? settingService.getTrialDate().getTime() : 0;

        long now = new Date().getTime();
        return pay > now || trial > now;
    }

    /**
     * Check if current user has old transcription and full functionality
     * @return Return "true" if customer has access to full functionality
     */
    @Override
    public boolean isOldPremium() {
        // Every failure path returns true: a non-200 status, a null body, a decrypt or parse
        // error, a missing key or an IOException. False comes only from a readable response whose
        // licenseType is not "oldPremium".
        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(MessageFormat.format("{0}://{1}/{2}/check-license-type", serverProtocol, serverHost, serverAppName));

            JSONObject requestBody = new JSONObject();
            requestBody.put("email", settingService.getEmail());
            LOGGER.info("Check user license type");
            post.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));
            HttpResponse response = client.execute(post);

            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Got wrong status line: " + response.getStatusLine());
                return true;
            }

            String data = IOUtils.toString(response.getEntity().getContent());

            if (data == null) {
                ((CloseableHttpClient) client).close();
                return true;
            }

            try {
                JSONObject responseBody = new JSONObject(CryptUtil.decrypt(data));
                return responseBody.get("licenseType").equals("oldPremium");
            } catch (Exception e) {
                return true;
            }
        } catch (IOException e) {
            LOGGER.error("Validation error", e);
            return true;
        }
    }

    @Override
    public boolean isPremium() {
        // a temporary license type, when set, overrides the stored one
        if (licenceTypeHolder.getTemporaryLicenseType() != null) {
            return licenceTypeHolder.getTemporaryLicenseType().equals(LicenseType.PREMIUM);
        } else {
            // A stored PREMIUM type counts only while the pay or trial date is still in the
            // future.
            return isPayOrTrialDateLaterThanNow() && settingService.getLicenseType() == LicenseType.PREMIUM;
        }
    }

    @Override
    public boolean isPro() {
        // a temporary license type, when set, overrides the stored one
        if (licenceTypeHolder.getTemporaryLicenseType() != null) {
            return licenceTypeHolder.getTemporaryLicenseType().equals(LicenseType.PRO);
        } else {
            return isPayOrTrialDateLaterThanNow() && settingService.getLicenseType() == LicenseType.PRO;
        }
    }

    /**
     * Fetch the current user's payment profile and transcription rates for the given call
     * @return Return HashMap with customer profile info
     */
    @Override
    public HashMap checkCustomerProfile(Call call) throws ConnectException, LicenseValidationException {
        // A blank email returns an empty map without a request; otherwise the call must be
        // non-null, since its fields are read below.
        if (StringUtils.isBlank(settingService.getEmail())) {
            return new HashMap<>();
        }
        HashMap<String, Object> customerInfo = new HashMap<String, Object>();

        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(MessageFormat.format("{0}://{1}/{2}/check-profile-by-email", serverProtocol, serverHost, serverAppName));

            JSONObject requestBody = new JSONObject();
            long randomValue = System.currentTimeMillis();
            requestBody.put("time", randomValue).put("email", settingService.getEmail()).put("hardwareId", getHardwareId()).put("language", messageSource.getLanguage())
                    .put("callLength", call.getLengthInMillis()).put("callId", call.getId()).put("transcription-method", settingService.getTranscriptionMethod());
            LOGGER.info("Checking customer profile with email " + settingService.getEmail() +" with hardware id " +getHardwareId() + " with language " + messageSource.getLanguage());
            post.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));

            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Got wrong status line: " + response.getStatusLine());
                throw new ConnectException(messageSource.getMessage("error.license.validate"));
            }

            String data = IOUtils.toString(response.getEntity().getContent());

            if (data != null) {
                try {
                    JSONObject responseBody = new JSONObject(CryptUtil.decrypt(data));
                    customerInfo.put("paymentType", responseBody.get("paymentType"));
                    // A paymentType of "authorize" in any letter case adds the two profile ids;
                    // any other type adds paypal_url instead.
                    if (responseBody.get("paymentType").toString().toLowerCase().equals("authorize")){
                        customerInfo.put("customerPaymentProfileId", responseBody.get("customerPaymentProfileId"));
                        customerInfo.put("customerProfileId", responseBody.get("customerProfileId"));
                    } else {
                        customerInfo.put("paypal_url", responseBody.get("paypal_url"));
                    }
                    // Any missing key throws inside this try, and the partly filled map is dropped
                    // in favour of ConnectException.
                    customerInfo.put("transcriptionCost", responseBody.get("transcriptionCost"));
                    customerInfo.put("callLength", call.getLengthInMillis());
                    customerInfo.put("transcribeRate", responseBody.get("transcribeRate"));
                    customerInfo.put("transcribeRateWatson", responseBody.get("transcribeRateWatson"));
                    customerInfo.put("transcribeRateGoogle", responseBody.get("transcribeRateGoogle"));
                    customerInfo.put("freeMinutesGoogle", responseBody.get("freeMinutesGoogle"));
                    customerInfo.put("freeMinutesWatson", responseBody.get("freeMinutesWatson"));
                    customerInfo.put("callId", call.getId());
                    // Stores a Boolean from isSupportedLanguage, not the language string.
                    customerInfo.put("language", isSupportedLanguage(call.getLanguage()));
                } catch (Exception e) {
                    throw new ConnectException(messageSource.getMessage("status.license.checking.invalid"));
                }
            }

            ((CloseableHttpClient) client).close();

            return customerInfo;

        } catch (IOException e) {
            LOGGER.error("Validation error", e);
            throw new ConnectException(messageSource.getMessage("error.license.validate"));
        }
    }

    private Boolean isSupportedLanguage(String language) {
        // True when the Watson and Google speech parsers both map the language to the same tag.
        return WatsonLanguages.parse(language).getTag().equals(GoogleSpeechLanguages.parse(language).getTag());
    }

    @Override
    public LicenseType getLicense() {
        // Pro is checked before premium; a temporary type or a single stored type makes at most
        // one of them true.
        if (isPro()) {
            return LicenseType.PRO;
        }
        if (isPremium()) {
            return LicenseType.PREMIUM;
        }
        return LicenseType.REGULAR;
    }

    @Override
    public void setTemporaryLicenseType(LicenseType lType) {
        // Passing null removes the override, and the properties are recomputed from the stored
        // license.
        licenceTypeHolder.setTemporaryLicenseType(lType);
        premiumProperty().setValue(getLicense() == LicenseType.PREMIUM);
        proProperty().setValue(getLicense() == LicenseType.PRO);
    }

    @Override
    public void clearOfflineLicense() {
        try {
            // Removes the stored credentials, counter, dates and names. license-type is left, but
            // without pay or trial dates isPremium and isPro return false; SQLException is only
            // logged.
            settingService.delete("email", "key", "records-number-this-month", "trial", "pay", "first-name", "last-name");
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    private void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public String getUpgradePayUrl() {
        final String url = "{0}/?upgrade={1}&email={2}";
        // Uses "win" for every platform other than Mac.
        String osStr = "win";

        if(SystemOS.isMac()){
            osStr = "mac";
        }
        return MessageFormat.format(url, upgradePayUrl, osStr, settingService.getEmail());
    }

    private String getEmailForURL() {
        String email = settingService.getEmail();
        // Only '+' is percent-encoded, because a raw '+' in a query string is read as a space.
        if (email.contains("+")) {
            email = email.replaceAll("\\+", "%2B");
        }
        return email;
    }

    @Override
    public String getServerRegistrationUrl() {
        final String url = "{0}";
        // The single placeholder returns the configured URL unchanged.
        return MessageFormat.format(url, serverRegistrationUrl);
    }

    @Override
    public String getUpgradeVersionUrl() {
        String osStr = "win";

        if(SystemOS.isMac()){
            osStr = "mac";
        }

        final String url = "{0}://{1}/upgrade/?upgrade={2}&email={3}";
        // The email goes in unencoded here, unlike in getCreatePaymentProfileUrl.
        return MessageFormat.format(url, serverProtocol, serverAppSite, osStr, settingService.getEmail());
    }

    @Override
    public String getCreatePaymentProfileUrl() {
        final String url = "{0}://{1}/create-customer-profile/?email={2}";
        return MessageFormat.format(url, serverProtocol, serverAppSite, getEmailForURL());
    }

    /**
     * Charge transcribe payment
     * @return Return payment ID
     */
    @Override
    public String chargeTranscribePayment(Long callLength, ServiceType serviceType) throws ConnectException {
        // Returns "" with a blank email, a null body or an unsuccessful charge; only a successful
        // response yields the payment id.
        if (StringUtils.isBlank(settingService.getEmail())) {
            return "";
        }
        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(MessageFormat.format("{0}://{1}/{2}/charge-transcribe", serverProtocol, serverHost, serverAppName));

            JSONObject requestBody = new JSONObject();
            long randomValue = System.currentTimeMillis();
            requestBody.put("time", randomValue).put("email", settingService.getEmail()).put("callLength", callLength)
                    .put("transcription-method", serviceType.getShortName());
            LOGGER.info("Charging email " + settingService.getEmail());
            post.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));

            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Got wrong status line: " + response.getStatusLine());
                throw new ConnectException(messageSource.getMessage("error.license.validate"));
            }

            String data = IOUtils.toString(response.getEntity().getContent());

            if (data != null) {
                try {
                    JSONObject responseBody = new JSONObject(CryptUtil.decrypt(data));
                    // A non-boolean isSuccessful causes ClassCastException, which the catch turns
                    // into ConnectException.
                    if ((Boolean)responseBody.get("isSuccessful")) {
                        return responseBody.get("paymentId").toString();
                    }
                } catch (Exception e) {
                    throw new ConnectException(messageSource.getMessage("status.license.checking.invalid"));
                }
            }

            ((CloseableHttpClient) client).close();

        } catch (IOException e) {
            LOGGER.error("Validation error", e);
            throw new ConnectException(messageSource.getMessage("error.license.validate"));
        }
        return "";
    }

    /**
     * Send event to Google Analytics
     */
    @Override
    public void sendGoogleAnalyticsEvent(String category, String action, String label){
        // A blank email skips the event; the JSON is passed as text to the SQS service, and any
        // failure is only logged.
        if (StringUtils.isBlank(settingService.getEmail())) {
            return;
        }

        try {
            JSONObject messageBody = new JSONObject();
            messageBody.put("email", settingService.getEmail())
                    .put("category", category)
                    .put("action", action)
                    .put("label", label);

            sqsService.sendMessage(String.valueOf(messageBody));
        } catch (Throwable e) {
            LOGGER.error("Wrong GA event: " + e.getMessage());
        }
    }

    @Override
    public void subtractFreeMinutes(long lengthInMillis, ServiceType transcriptionService) throws ConnectException {
        // There is no email check here; a non-200 status is only logged, the body is read and
        // discarded, and only IOException becomes ConnectException.
        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(MessageFormat.format("{0}://{1}/{2}/subtract-free-minutes", serverProtocol, serverHost, serverAppName));

            JSONObject requestBody = new JSONObject();
            long randomValue = System.currentTimeMillis();
            requestBody.put("time", randomValue).put("email", settingService.getEmail())
                    .put("callLength", lengthInMillis).put("transcription-method", transcriptionService.getShortName());
            LOGGER.info("Subtract free minutes from user " + settingService.getEmail());
            post.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));

            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Got wrong status line: " + response.getStatusLine());
            }

            IOUtils.toString(response.getEntity().getContent());

            ((CloseableHttpClient) client).close();

        } catch (IOException e) {
            LOGGER.error("Validation error", e);
            throw new ConnectException(messageSource.getMessage("error.license.validate"));
        }
    }
}
