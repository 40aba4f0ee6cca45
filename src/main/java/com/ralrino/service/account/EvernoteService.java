/*
 * Connects the app to an Evernote account and uploads calls to it as notes. open() gets a
 * temporary OAuth token and opens the authorisation page in the browser, and connect() later
 * fetches the final token and store URL as JSON from this app's own server. The credentials are
 * kept only as three settings in SettingService, which getAccount() rebuilds on every call, so
 * every operation reads the current saved state. Notebook listing, connection checks and uploads
 * all go through an EvernoteProcessor built from those settings, and listeners are told about
 * connect and disconnect results.
 */
package com.ralrino.service.account;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TException;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.EvernoteAuthException;
import com.ralrino.service.account.exceptions.EvernoteEmptyFileException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.HtmlCleaner;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EvernoteService extends AbstractAccountService {

    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private SettingService settingService;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Value("${server.host}")
    private String serverHost;
    @Value("${server.app.name}")
    private String serverAppName;
    @Value("${server.protocol}")
    private String serverProtocol;

    private Long quota;

    public static final String TOKEN = "token";
    public static final String STORE_URL = "storeUrl";

    private static final Logger LOGGER = Logger.getLogger(EvernoteService.class);

    /**
     * Builds the OAuth request whose callback points at this app's server under
     * /evernote/token/add/ with the URL-encoded user email, so the server can file the resulting
     * token under that email.
     */
    private URI getOpenUrl() throws URISyntaxException {
        String addUrl = serverProtocol + "://" + serverHost + "/" + serverAppName + "/evernote/token/add/" + getURLEmail();
        return new URI("https", "www.evernote.com", "/oauth", "oauth_consumer_key=YOUR_CONSUMER_KEY&oauth_signature=YOUR_CONSUMER_SECRET%26" +
                "&oauth_signature_method=PLAINTEXT&oauth_timestamp=" + System.currentTimeMillis() + "&oauth_callback=" + addUrl, null);
    }

    /**
     * Points at the server path from which connect() reads the token that the OAuth callback
     * stored for this email; the email is passed unencoded here, unlike in getOpenUrl().
     */
    private URI getTokenUrl() throws URISyntaxException {
        return new URI(serverProtocol, serverHost, "/" + serverAppName + "/evernote/token/get/" + settingService.getEmail(), null, null);
    }

    /**
     * If UTF-8 encoding fails, the error is only logged and the raw email is returned unchanged.
     */
    private String getURLEmail() {
        String email = settingService.getEmail();
        try {
            email = URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return email;
    }

    /**
     * Builds a processor from the stored settings each time it is called, so changes made by
     * setAccount() or disconnect() take effect on the next call.
     */
    private EvernoteProcessor getProcessor() {
        return EvernoteProcessor.getInstance(getAccount().key, getAccount().secret, messageSource);
    }

    /**
     * A null account is ignored and leaves the stored settings untouched; otherwise key goes to
     * the store-URL setting, secret to the token setting and name to the account setting.
     */
    @Override
    public void setAccount(AccountDto account) {
        if (account != null) {
            settingService.setSetting("evernote-store-url", account.key);
            settingService.setSetting("evernote-token", account.secret);
            settingService.setSetting("evernote-account", account.name);
        }
    }

    /**
     * Always returns a new object; fields are whatever the settings hold and may be blank after
     * disconnect().
     */
    @Override
    public AccountDto getAccount() {
        AccountDto accountDto = new AccountDto();
        accountDto.key = settingService.getSettingValue("evernote-store-url");
        accountDto.secret = settingService.getSettingValue("evernote-token");
        accountDto.name = settingService.getSettingValue("evernote-account");
        return accountDto;
    }

    @Override
    public String getHost() {
        return "www.evernote.com";
    }

    @Override
    public AccountType getType() {
        return AccountType.EVERNOTE;
    }

    @Override
    public void open() throws ConnectException {
        try {
            HttpClient client = HttpClientBuilder.create().build();
            String responseText = EntityUtils.toString(client.execute(new HttpGet(getOpenUrl())).getEntity());
            String tempToken = getValue(responseText, "oauth_token");
            Desktop.getDesktop().browse(new URI("https", "www.evernote.com", "/OAuth.action", "oauth_token=" + tempToken, null));
        } catch (URISyntaxException | IOException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
    }

    /**
     * Expects the server to have received the OAuth callback already, so it normally runs after
     * the user has approved access in the browser started by open().
     */
    @Override
    public void connect() throws ConnectException {
        JSONObject response;
        try {
            CloseableHttpClient client = HttpClientBuilder.create().build();
            response = new JSONObject(EntityUtils.toString(client.execute(new HttpGet(getTokenUrl())).getEntity()));
            client.close();
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
        // A reply missing either field is taken to mean the account is not linked, and nothing is
        // saved.
        if (!(response.has("token") && response.has("storeUrl"))) {
            throw new ConnectException(messageSource.getMessage("error.account.disconnected", getServiceName()));
        } else {
            String token = response.getString("token");
            String storeUrl = response.getString("storeUrl");
            // The account name comes from a live getUser() call; if that call fails, the error is
            // only logged, no settings are written, and check() below then reports whatever state
            // was saved before.
            try {
                setAccount(new AccountDto(token, storeUrl, EvernoteProcessor.getInstance(token, storeUrl, messageSource).getUser().getUsername()));
            } catch (EDAMUserException | EDAMSystemException | TException e) {
                LOGGER.error(e.getMessage(), e);
            }
            check();
        }
    }

    /**
     * isConnected() runs once per listener, so each listener causes its own network probe; with no
     * listeners nothing is checked.
     */
    @Override
    public void check() {
        getListeners().forEach((ConnectionListener listener) -> {
            if (isConnected()) {
                listener.onConnect(getAccount().name);
            } else {
                listener.onDisconnect();
            }
        });
    }

    /**
     * Any failure, including missing credentials, yields an empty list rather than an exception.
     */
    public List<Notebook> getNotebooks() {
        try {
            return getProcessor().getNotebooks();
        } catch (Exception e) {
            LOGGER.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * The connected property first reflects only whether all three settings are non-blank, then a
     * live getUser() call can clear it.
     */
    @Override
    public boolean isConnected() {
        AccountDto account = getAccount();
        boolean hasAuthData = StringUtils.isNotBlank(account.key) && StringUtils.isNotBlank(account.secret) && StringUtils.isNotBlank(account.name);
        connectedProperty().setValue(hasAuthData);
        // Only an expired token clears the flag and schedules disconnect() on the executor; any
        // other error is logged and the property stays true.
        if (hasAuthData) {
            try {
                getProcessor().getUser();
            } catch (EDAMUserException e) {
                EDAMErrorCode errorCode = e.getErrorCode();
                LOGGER.error(e.getMessage(), e);
                if (errorCode.equals(EDAMErrorCode.AUTH_EXPIRED)) {
                    taskExecutor.submit(this::disconnect);
                    connectedProperty().setValue(false);
                }
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        return connectedProperty().getValue();
    }

    /**
     * If deleting the settings throws SQLException, the error is logged and listeners are not
     * notified.
     */
    @Override
    public void disconnect() {
        try {
            settingService.delete("evernote-store-url", "evernote-token", "evernote-account");
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    // Reads a value from a "key=value&key=value" response body
    private String getValue(String text, String key) {
        // Splits on both '=' and '&', so keys and values alternate as tokens; for
        // "oauth_token=abc&x=y" and key "oauth_token" it returns "abc", and it returns null when
        // the key is absent or is the last token.
        StringTokenizer tokenizer = new StringTokenizer(text, "=&");
        while (tokenizer.hasMoreTokens()) {
            String currentKey = tokenizer.nextToken();
            if (StringUtils.equals(key, currentKey) && tokenizer.hasMoreTokens()) {
                return tokenizer.nextToken();
            }
        }
        return null;
    }

    /**
     * Calls are uploaded one at a time, so an exception stops the loop and any calls before it
     * stay uploaded; a null or empty list is rejected outright.
     */
    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        if (calls != null && !calls.isEmpty()) {
            for (Call call : calls) {
                List<File> media = getUploadMediaList(call, types);
                // The media list is built before this check, but a call with nothing selected to
                // upload fails before any content is built or any request is made.
                if (isEmptyUpload(call, types)) {
                    throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
                }
                String content = "";
                // The transcription is appended after the cleaned text with each newline turned
                // into <br/>, so line breaks survive in the note HTML.
                if (getUploadTranscription(call, types) != null) {
                    content = "<div>" + HtmlCleaner.fixHtml(getUploadText(call, types)) + "<br/>"
                            + call.getTranscription().replaceAll("\n", "<br/>") + "</div>";
                } else {
                    content = "<div>" + HtmlCleaner.fixHtml(getUploadText(call, types)) + "</div>";
                }
                try {
                    EvernoteProcessor processor = getProcessor();
                    // Checks each existing media file together with the HTML length against the
                    // account quota before sending; with a quota of 26214400 bytes, a 30 MB file
                    // fails and the message shows 26214400 / 1024 / 1024 = 25 MB.
                    long quota = processor.getQuota();
                    if (!media.isEmpty()) {
                        for (File mediaFile : media) {
                            if ((mediaFile != null) && mediaFile.exists()) {
                                if (mediaFile.length() + content.length() > quota) {
                                    throw new UploadException(
                                            messageSource.getMessage("error.evernote.quota") + ": " + quota / 1024 / 1024 + " " + messageSource.getMessage("mb"), true);
                                }
                            }
                        }
                    }
                    // The target notebook is read from the evernote-notebook setting at upload
                    // time, so a notebook choice saved later applies to the next call.
                    processor.upload(call.getTitle(), content, call.getTags(), getUploadSubtitles(call, types), getUploadSnapshots(call, types), media, settingService.getSettingValue("evernote-notebook"), call.getMediaType());
                } catch (EvernoteEmptyFileException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()), true);
                } catch (EvernoteAuthException ae) {
                    LOGGER.error(ae.getMessage(), ae);
                    throw new UploadException(messageSource.getMessage("error.evernote.authorization"));
                } catch (EDAMNotFoundException nfe) {
                    LOGGER.error(nfe.getMessage(), nfe);
                    // A missing Note.notebookGuid means the saved notebook no longer exists, which
                    // gets its own message; other missing identifiers pass the library message
                    // through.
                    if (nfe.getIdentifier().equals("Note.notebookGuid")) {
                        throw new UploadException(messageSource.getMessage("error.evernote.notebook"));
                    } else {
                        throw new UploadException(nfe.getMessage());
                    }
                } catch (FileNotFoundException fne) {
                    LOGGER.error(fne.getMessage(), fne);
                    throw new UploadException(messageSource.getMessage("error.post.file.not.exist"), true);
                } catch (EDAMUserException e) {
                    LOGGER.error(e.getMessage(), e);
                    EDAMErrorCode errorCode = e.getErrorCode();
                    // The second argument of UploadException is true only for the quota and
                    // expired-token cases below; any other error code is reported with its name
                    // and false.
                    boolean isProcessed = false;
                    String errorMessage = e.getMessage();
                    if (StringUtils.isBlank(errorMessage)) {
                        errorMessage = "";
                    } else {
                        errorMessage += " ";
                    }
                    if (errorCode.equals(EDAMErrorCode.QUOTA_REACHED)) {
                        long quota = 0;
                        try {
                            // The quota is fetched again only to word the message; if that fetch
                            // fails, the message shows 0.
                            quota = getProcessor().getQuota() / 1024 / 1024;
                        } catch (Throwable te) {
                            LOGGER.error(te.getMessage(), te);
                        }
                        errorMessage += messageSource.getMessage("error.evernote.quota") + ": " + quota + " " + messageSource.getMessage("mb");
                        isProcessed = true;
                    } else if (errorCode.equals(EDAMErrorCode.AUTH_EXPIRED)) {
                        errorMessage += messageSource.getMessage("error.account.disconnected", getServiceName());
                        isProcessed = true;
                        // Clears the saved credentials in the background so later isConnected()
                        // calls report disconnected without another request.
                        taskExecutor.submit(this::disconnect);
                    } else {
                        errorMessage += messageSource.getMessage("error.evernote.user") + ": " + errorCode.name();
                    }
                    throw new UploadException(errorMessage, isProcessed);
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new UploadException(e.getMessage());
                }
            }
        } else {
            // Reached for a null or empty list of calls.
            throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
        }
    }

    /**
     * Returns the permission name that must be held before this service is used for sharing.
     */
    @Override
    public String getRequiredPermission() {
        return "canShareEvernote";
    }

}
