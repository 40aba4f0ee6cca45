/*
 * Uploads a call's audio to the remote transcription server, polls for the result, and stores the
 * formatted transcript on the call; it also polls pending PayPal payments. All progress is
 * persisted through settingService: a list of pending audio file names, a remote transcription id
 * per file name, an uploading flag per call, and a list of PayPal call ids with an expiry date
 * each. afterPropertiesSet drops pending names that never got an id, then schedules two repeating
 * tasks, one calling check for each pending name and one calling checkPayPal for each PayPal id.
 * Both tasks report finished work to the listeners registered by id.
 */
package com.ralrino.service.transcribe;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.i18n.GoogleSpeechLanguages;
import com.ralrino.i18n.WatsonLanguages;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.CryptUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TranscribeServiceImpl implements TranscribeService, InitializingBean {

    @Autowired
    private SettingService settingService;

    @Autowired
    private CallService callService;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private StatusService statusService;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Value("${server.host}")
    private String serverHost;

    @Value("${server.app.name}")
    private String serverAppName;

    @Value("${server.protocol}")
    private String serverProtocol;

    @Value("${transcribe.enabled}")
    private boolean isEnabled;

    public static final String STATE = "state";
    public static final String RESPONSE = "response";
    public static final String STATUS= "status";
    public static final String ID = "id";

    private static final Logger LOGGER = Logger.getLogger(TranscribeServiceImpl.class);

    /**
     * Keyed by the caller's id, so registering again under the same id replaces the earlier
     * listener. Created lazily by getListeners.
     */
    private Map<String, TranscribeListener> listeners;

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public String getUrl() {
        return MessageFormat.format(
                "{0}://{1}/{2}/transcribe",
                serverProtocol, serverHost, serverAppName
        );
    }

    /**
     * Upload endpoint; the email is placed in the path as given, and useLines=true is always sent.
     */
    @Override
    public String getAddUrl(String email) {
        return MessageFormat.format(
                "{0}/add/{1}?useLines=true",
                getUrl(),
                email
        );
    }

    @Override
    public String getCheckUrl() {
        return MessageFormat.format(
                "{0}/new",
                getUrl()
        );
    }

    /**
     * Built directly from the server properties, so it sits under /paypal rather than under the
     * transcribe base.
     */
    @Override
    public String getCheckPayPalUrl(String email, String id) {
        return MessageFormat.format(
                "{0}://{1}/{2}/paypal/check/{3}/{4}",
                serverProtocol, serverHost, serverAppName, email, id
        );
    }

    @Override
    public String getUploadingMessage(Call call) {
        return messageSource.getMessage(
                "status.transcribe.uploading",
                (call != null) ? call.getTitle() : ""
        );
    }

    @Override
    public String getWaitingMessage(Call call) {
        return messageSource.getMessage(
                "status.transcribe.waiting",
                (call != null) ? call.getTitle() : ""
        );
    }

    @Override
    public String getErrorMessage(Call call, String reason) {
        String message = messageSource.getMessage(
                "status.transcribe.error",
                (call != null) ? call.getTitle() : ""
        );
        // The reason is appended after ": " only when it has visible text, so a blank server reply
        // leaves the plain localized message.
        if (StringUtils.isNotBlank(reason)) {
            message += ": " + reason;
        }
        return message;
    }

    @Override
    public String getFinishMessage(Call call) {
        return messageSource.getMessage(
                "status.transcribe.finished",
                (call != null) ? call.getTitle() : ""
        );
    }

    @Override
    public String getTranscribeCostTitle() {
        return messageSource.getMessage("dialog.transcribe.charge.title");
    }

    @Override
    public String getTranscribeCostMessage() {
        return messageSource.getMessage("dialog.transcribe.charge.body");
    }

    @Override
    public String getTranscribeCostButton() {
        return messageSource.getMessage("dialog.confirm");
    }

    @Override
    public String getFreeTranscribeTitle() {
        return messageSource.getMessage("dialog.transcribe.free.title");
    }

    @Override
    public String getFreeTranscribeMessage() {
        return messageSource.getMessage("dialog.transcribe.free.body");
    }

    @Override
    public String getFreeTranscribeButton() {
        return messageSource.getMessage("dialog.confirm");
    }

    @Override
    public String getOkButton() {
        return messageSource.getMessage("button.ok");
    }

    @Override
    public String getDeclinePaymentMessageTitle() {
        return messageSource.getMessage("dialog.transcribe.decline.payment.title");
    }

    @Override
    public String getDeclinePaymentMessageBody() {
        return messageSource.getMessage("dialog.transcribe.decline.payment.body");
    }

    @Override
    public String getDeclinePaymentButtonMessage() {
        return messageSource.getMessage("button.cancel");
    }

    /**
     * The setting value is a MessageFormat pattern whose {0} receives the whole transcript, so
     * apostrophes and braces in a custom value are read as pattern syntax. The two wrappers below
     * work the same way for speaker headers.
     */
    public String getTextWrapper() {
        return settingService.getSettingValue(
                "transcribe-wrapper-text",
                "<font color=\"#2f2f2f\" face=\"Open Sans Semibold\" size=\"2\">{0}</font>"
        );
    }

    public String getParticipantsWrapper() {
        return settingService.getSettingValue(
                "transcribe-wrapper-participants",
                "<font color=\"#27a98a\">{0}</font>"
        );
    }

    public String getAuthorWrapper() {
        return settingService.getSettingValue(
                "transcribe-wrapper-author",
                "<font color=\"#909090\">{0}</font>"
        );
    }

    /**
     * Uploads the call's audio and records its remote id; paymentId must be non-null, and empty
     * means no payment. On success the file name stays in the pending list with an id, so the
     * scheduled check picks it up later. On an IOException, including a non-numeric reply, the
     * pending state is undone and the exception is rethrown.
     */
    @Override
    public void add(Call call, String paymentId) throws IOException {
        File audio = callService.getAudio(call);
        // Raised before any checks so the UI shows uploading at once; each early exit lowers it
        // again.
        settingService.setTranscribeUploading(call, true);
        List<String> names = new ArrayList(settingService.getTranscribeFileNames());
        // A missing file or a name already pending ends the upload silently, so the same recording
        // is never sent twice at once.
        if (audio == null || !audio.exists() || names.contains(
                audio.getName()
        )) {
            settingService.setTranscribeUploading(call, false);
            return;
        }
        String fileName = getFileName(audio);
        // The name is saved before the request so it is already pending when the id arrives.
        // removeTranscriptionCheck undoes this on failure.
        names.add(fileName);
        settingService.setTranscribeFileNames(
                names
        );
        try (final CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            final HttpPost request = new HttpPost(getAddUrl(settingService.getEmail()));
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            File author = callService.getAuthorAudio(call);
            File participants = callService.getParticipantsAudio(call);

            // Separate tracks are preferred; the mixed audio is sent only when neither exists
            boolean added = false;
            if (author != null && author.exists()) {
                multipartEntityBuilder.addBinaryBody("author", author);
                added = true;
            }
            if (participants != null && participants.exists()) {
                multipartEntityBuilder.addBinaryBody("participants", participants);
                added = true;
            }
            if (!added) {
                multipartEntityBuilder.addBinaryBody("audio", audio);
            }

            if (paymentId.length() > 0)  {
                multipartEntityBuilder.addBinaryBody("paymentId", paymentId.getBytes());
            }

            if (call.getId() != null)  {
                multipartEntityBuilder.addBinaryBody("callId", call.getId().toString().getBytes());
            }

            multipartEntityBuilder.addBinaryBody("transcription-method", call.getTranscriptionService().getShortName().getBytes());

            // The language name comes from the catalogue of the chosen engine, so the call's
            // language code is read differently for Google and for Watson.
            if (call.getTranscriptionService().getShortName().equalsIgnoreCase("google_speech")) {
                multipartEntityBuilder.addBinaryBody("language", GoogleSpeechLanguages.parse(call.getLanguage()).getName().getBytes());
            } else {
                multipartEntityBuilder.addBinaryBody("language", WatsonLanguages.parse(call.getLanguage()).getName().getBytes());
            }

            request.setEntity(multipartEntityBuilder.build());

            final CloseableHttpResponse response = httpClient.execute(request);
            final HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            LOGGER.debug("Got response: " + result);
            // A numeric body is the remote transcription id. Stored under the audio file name, it
            // marks the file as transcribing for isTranscribing and check.
            if (NumberUtils.isNumber(result)) {
                settingService.setTranscribeUploading(call, false);
                settingService.setTranscribeId(audio.getName(), NumberUtils.toLong(result));
            } else {
                // Thrown inside the try so that the catch below also clears the pending entry for
                // a rejected upload.
                throw new IOException(getErrorMessage(call, result));
            }
        } catch (IOException e) {
            // Leaves no pending name and no id behind, so a later add for the same file is not
            // skipped as a duplicate.
            settingService.setTranscribeUploading(call, false);
            removeTranscriptionCheck(fileName);
            throw e;
        }
        // Reached only after a successful upload, because every failure path has rethrown.
        statusService.appendOk(getWaitingMessage(call));
    }

    /**
     * Asks the server for the status of one pending file. It returns at once when no remote id is
     * stored. PROCESSING keeps the entry for the next poll. Every other reply, including a non-200
     * one, removes the entry before anything else. That way a failure while saving the transcript
     * is not retried forever.
     */
    @Override
    public void check(String fileName) throws IOException {
        if (settingService.getTranscribeId(fileName) == null) return;
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost post = new HttpPost(getCheckUrl());
            JSONObject requestBody = new JSONObject();
            // The id is sent as a JSON string, not a number.
            requestBody.put(
                    ID,
                    settingService.getTranscribeId(fileName) + ""
            );

            post.addHeader("Content-Type", "text/html; charset=utf-8");
            post.setEntity(new StringEntity(requestBody.toString()));

            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                String entityValue = EntityUtils.toString(response.getEntity(), Charset.forName("UTF-8"));

                JSONObject jsonResponse = new JSONObject(entityValue);
                // A reply without "status" throws here, before the entry is removed, so the file
                // is checked again on the next poll. An unrecognized status string parses to
                // NOT_FOUND.
                TranscriptionStatus status = TranscriptionStatus.parse(jsonResponse.getString(STATUS));

                LOGGER.debug("Response: " + jsonResponse);

                if (status == TranscriptionStatus.PROCESSING) {
                    return;
                }

                // Removed before the call is loaded, so the later early returns and exceptions do
                // not leave the file pending.
                removeTranscriptionCheck(fileName);

                if (status == TranscriptionStatus.NOT_FOUND) {
                    return;
                }
                try {
                    // The call is looked up by the audio file name without its extension: "42.wav"
                    // is looked up as "42".
                    Call call = callService.getCall(FilenameUtils.removeExtension(fileName));

                    if (call == null) {
                        return;
                    }

                    String responseTranscription = jsonResponse.optString(RESPONSE, "");

                    if (status == TranscriptionStatus.ERROR) {
                        statusService.appendError(getErrorMessage(call, responseTranscription));
                        LOGGER.error(responseTranscription);
                        return;
                    }

                    // The "response" field holds a JSON array of lines. An empty or non-array
                    // value throws here, after the entry has already been removed.
                    call.setTranscription(
                            StringUtils.trim(
                                    build(parseLines(responseTranscription))
                            )
                    );
                    callService.saveOrUpdate(call);

                    // Listeners are notified only after the transcript is saved, so they can read
                    // it from the call.
                    getListeners().values().forEach(listener -> listener.onTranscribe(call));
                    statusService.appendOk(getFinishMessage(call));
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                    // The entry was already removed above; removing again only rewrites the same
                    // settings.
                    removeTranscriptionCheck(fileName);
                }
            } else {
                // Any non-200 status ends tracking of this file without a message.
                removeTranscriptionCheck(fileName);
            }
        }
    }

    /**
     * Marks the call as uploading and starts polling its PayPal payment until the given date
     * passes. The id is added to the list once, while the date is overwritten on every call.
     */
    @Override
    public void addPayPalListener(Call call, Date date) {
        settingService.setTranscribeUploading(call, true);
        settingService.setTranscribePayPalDate(call.getId().toString(), date);
        List<String> ids = new ArrayList(settingService.getTranscribePayPalFiles());
        if (!ids.contains(String.valueOf(call.getId()))) {
            ids.add(String.valueOf(call.getId()));
        }
        settingService.setTranscribePayPalFiles(
                ids
        );
    }

    @Override
    public String getNewProfileTitle() {
        return messageSource.getMessage("dialog.transcribe.create.profile.title");
    }

    @Override
    public String getNewProfileMessage() {
        return messageSource.getMessage("dialog.transcribe.create.profile.body");
    }

    @Override
    public String getPayPalPaymentTitle() {
        return messageSource.getMessage("dialog.transcribe.charge.title");
    }

    @Override
    public String getPayPalPaymentMessage() {
        return messageSource.getMessage("dialog.transcribe.paypal.payment.body");
    }

    @Override
    public String getTranscribeCostFooter(BigDecimal cost, Double transcribeRateGoogle) {
        return messageSource.getMessage("dialog.transcribe.cost.footer", cost, transcribeRateGoogle);
    }

    /**
     * Asks the server for a PayPal checkout link. The JSON request is encrypted with CryptUtil,
     * and the reply is decrypted and read as JSON. It returns an empty string when no account
     * email is stored. Note that this check uses the stored email, while the request carries the
     * email argument.
     */
    @Override
    public String getPayPalURL(Long callLength, String shortName, String email, Long callId) throws ConnectException {
        if (StringUtils.isBlank(settingService.getEmail())) {
            return "";
        }

        try {
            final CloseableHttpClient httpClient = HttpClientBuilder.create().build();

            final HttpPost request = new HttpPost(
                    MessageFormat.format("{0}://{1}/{2}/paypal/geturl",
                            serverProtocol, serverHost, serverAppName
                    )
            );
            JSONObject requestBody = new JSONObject();
            requestBody
                    .put("email", email)
                    .put("callLength", callLength)
                    .put("callId", callId)
                    .put("transcription-method", shortName);

            LOGGER.info("Creating PayPal URL for user " + email);

            request.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));

            final HttpResponse response = httpClient.execute(request);
            // A non-200 status and any IOException both surface as the same localized
            // ConnectException.
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Got wrong status line: " + response.getStatusLine());
                throw new ConnectException(messageSource.getMessage("error.license.validate"));
            }
            String data = IOUtils.toString(response.getEntity().getContent());

            if (data == null) {
                httpClient.close();
                return "";
            }
            // A reply that fails to decrypt or parse, or has no "paypal_url", gives a separate
            // invalid-response message.
            try {
                JSONObject responseBody = new JSONObject(CryptUtil.decrypt(data));
                return (String) responseBody.get("paypal_url");
            } catch (Exception e) {
                throw new ConnectException(messageSource.getMessage("status.license.checking.invalid"));
            }

        } catch (IOException e) {
            LOGGER.error("Validation error", e);
            throw new ConnectException(messageSource.getMessage("error.license.validate"));
        }
    }

    /**
     * Clears both the pending name and the stored id, which makes isTranscribing false for this
     * file.
     */
    private void removeTranscriptionCheck(String fileName) {
        List<String> names = new ArrayList(settingService.getTranscribeFileNames());
        names.remove(fileName);
        settingService.setTranscribeFileNames(
                names
        );
        settingService.setTranscribeId(
                fileName, null
        );
    }

    /**
     * Builds the transcript from the lines in order. Each run of lines with the same marker gets
     * one header with the speaker label and the first line's start and end, followed by a blank
     * line before the next header. Example: AUTHOR "Hi" at 0–65000 ms, then AUTHOR "Yes", then
     * PARTICIPANTS "Ok". This gives the author header "[00:00 - 01:05]:", then "- Hi" and "- Yes",
     * a blank line, the participants header, and "- Ok". The whole text is then wrapped.
     */
    private String build(List<LineDto> lines) {
        StringBuilder builder = new StringBuilder();
        MarkerType lastMarker = null;
        for (LineDto line : lines) {
            // A speaker header is written whenever the speaker changes
            if (line.marker != lastMarker) {
                String author = "";
                String wrapper = "{0}";
                if (line.marker == MarkerType.AUTHOR) {
                    author = messageSource.getMessage("status.transcribe.marker.author");
                    wrapper = getAuthorWrapper();
                } else if (line.marker == MarkerType.PARTICIPANTS) {
                    author = messageSource.getMessage("status.transcribe.marker.participants");
                    wrapper = getParticipantsWrapper();
                }
                // A null marker has no label, so a run of unmarked lines gets no header, including
                // one at the very start.
                if (StringUtils.isNotBlank(author)) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(
                            MessageFormat.format(wrapper, author + " [" +
                                    formatTimestamp(line.timestamp) + " - " +
                                    formatTimestamp(line.end) + "]" + IDENTITY_SEPARATOR)
                    ).append("\n");
                }
                // Updated even when no header was written, so consecutive unmarked lines stay in
                // one run.
                lastMarker = line.marker;
            }
            // A line whose JSON had no "value" appends the text "null".
            builder.append(PHRASE_START).append(line.value).append("\n");
        }
        // The transcript is passed as an argument rather than as the pattern, so braces or quotes
        // in the phrases are not interpreted.
        return MessageFormat.format(getTextWrapper(), builder.toString());
    }

    /**
     * Formats milliseconds as [h:]mm:ss, leaving out hours when they are zero. Example: 3725000 ms
     * gives 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and 1 hour, so "1:02:05"; 65000 ms gives
     * "01:05".
     */
    private String formatTimestamp(long timestamp) {
        TimeUnit unit = TimeUnit.MILLISECONDS;

        long seconds = unit.toSeconds(timestamp) % 60;
        long minutes = unit.toMinutes(timestamp) % 60;
        long hours = unit.toHours(timestamp) % 60;

        return ((hours == 0) ? "" : hours + ":") +
                ((minutes < 10) ? "0" : "") + minutes + ":" +
                ((seconds < 10) ? "0" : "") + seconds;
    }

    /**
     * Turns the server's JSON array into lines. A missing key leaves the field at its default:
     * null text, no marker, or 0 ms.
     */
    private List<LineDto> parseLines(String text) {
        JSONArray array = new JSONArray(text);
        List<LineDto> lines = new ArrayList<>();

        String valueKey = "value";
        String markerKey = "marker";
        String timestampStart = "timestamp";
        String timestampEnd = "end";

        for (int i =0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            LineDto line = new LineDto();
            if (object.has(valueKey)) {
                line.value = object.getString(valueKey);
            }
            if (object.has(markerKey)) {
                // An explicit JSON null leaves the marker null, which build treats as an unlabeled
                // line.
                if (object.get(markerKey) != JSONObject.NULL) {
                    // Marker strings must equal a constant name exactly; any other string throws
                    // IllegalArgumentException.
                    line.marker = MarkerType.valueOf(object.getString(markerKey));
                }
            }
            if (object.has(timestampStart)) {
                line.timestamp = object.getLong(timestampStart);
            }
            if (object.has(timestampEnd)) {
                line.end = object.getLong(timestampEnd);
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * A null listener is ignored, and an existing id is overwritten.
     */
    @Override
    public void addListener(String id, TranscribeListener listener) {
        if (listener != null) {
            getListeners().put(id, listener);
        }
    }

    /**
     * Runs once the dependencies are injected. It drops the pending names whose upload never got a
     * remote id, because check would ignore them forever. It then starts the two polling tasks
     * with no initial delay.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        List<String> startNames = new ArrayList(settingService.getTranscribeFileNames());
        startNames.removeAll(
                startNames.stream()
                        .filter(name -> settingService.getTranscribeId(name) == null)
                        .collect(Collectors.toList())
        );
        settingService.setTranscribeFileNames(
                startNames
        );

        // Each name is checked separately. A Throwable from one is logged so that the others still
        // run and the repeating task is not suppressed by an escaping exception.
        taskExecutor.scheduleAtFixedRate(() -> {
            // A copy is iterated because check rewrites the stored list while the loop runs.
            List<String> names = new ArrayList(settingService.getTranscribeFileNames());
            for (String name : names) {
                try {
                    check(name);
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }, 0, settingService.getSettingValue("transcribe-check-period", 60L), TimeUnit.SECONDS);

        // Both tasks read the same "transcribe-check-period" setting. When it is set they share
        // one period; when it is missing they fall back to 60 s and 120 s.
        taskExecutor.scheduleAtFixedRate(() -> {
            List<String> ids = new ArrayList(settingService.getTranscribePayPalFiles());
            for (String id : ids) {
                try {
                    checkPayPal(id);
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }, 0, settingService.getSettingValue("transcribe-check-period", 120L), TimeUnit.SECONDS);
    }

    /**
     * Polls one PayPal payment by call id. An expired entry is dropped without a request. CREATED
     * is polled again later. Any other state ends tracking. Only APPROVED, with a known call,
     * reaches the listeners, together with the payment id from the reply's "id".
     */
    private void checkPayPal(String id) throws IOException, ParseException {
        List<String> ids = new ArrayList(settingService.getTranscribePayPalFiles());

        // The stored date is an expiry: once it is earlier than now, the id is removed.
        if (settingService.getTranscribePayPalDate(id).before(new Date())) {
            ids.remove(id);
            settingService.setTranscribePayPalFiles(ids);
            return;
        }

        try (final CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            final HttpGet request = new HttpGet(getCheckPayPalUrl(settingService.getEmail(), id));

            final CloseableHttpResponse response = httpClient.execute(request);
            final HttpEntity entity = response.getEntity();

            final JSONObject jsonResponse = new JSONObject(EntityUtils.toString(entity));
            if (jsonResponse.get(STATE) == null) return;
            PayPalPaymentState state = PayPalPaymentState.parse(jsonResponse.getString(STATE));

            LOGGER.debug("Response: " + jsonResponse);

            // The payment is not finished yet, so the id stays in the list.
            if (state == PayPalPaymentState.CREATED) {
                return;
            }

            // The list copy was read on entry, so this writes back that snapshot without this id.
            ids.remove(id);
            settingService.setTranscribePayPalFiles(ids);

            // Unknown state strings parse to NOT_FOUND and are dropped here as well.
            if (state == PayPalPaymentState.NOT_FOUND || state == PayPalPaymentState.INVALID) {
                return;
            }

            try {
                Call call = callService.getCallById(id);
                // Read before the call is checked for null, so a reply without "id" throws even
                // for a missing call.
                Long paymentId =  jsonResponse.getLong(ID);

                if (call == null) return;

                String responseTranscription = jsonResponse.optString(RESPONSE, "");

                // A failed payment is only logged; no listener is told.
                if (state == PayPalPaymentState.FAILED) {
                    LOGGER.error(responseTranscription);
                    return;
                }

                // Only APPROVED gets here, because every other state has already returned.
                getListeners().values().forEach(i -> i.onPayPalPayment(call, paymentId));
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Creates the map on first use, so listeners can be added before or after afterPropertiesSet.
     */
    public Map<String, TranscribeListener> getListeners() {
        if (listeners == null) {
            listeners = new HashMap<>();
        }
        return listeners;
    }

    /**
     * True from a successful upload until removeTranscriptionCheck clears the id.
     */
    @Override
    public boolean isTranscribing(String fileName) {
        return settingService.getTranscribeId(fileName) != null;
    }

    @Override
    public boolean isTranscribing(Call call) {
        return isTranscribing(getFileName(call));
    }

    /**
     * The audio file's name is the key for every per-file setting. It assumes that callService
     * returns a file for the call.
     */
    @Override
    public String getFileName(Call call) {
        File audio = callService.getAudio(call);
        return getFileName(audio);
    }

    private String getFileName(File file) {
        return file.getName();
    }

    /**
     * Reads the flag that add and addPayPalListener raise; add lowers it again.
     */
    @Override
    public boolean isUploadingProcess(Call call) {
        return settingService.getTranscribeUploading(call);
    }
}
