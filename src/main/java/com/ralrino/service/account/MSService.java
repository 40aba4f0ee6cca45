/*
 * Base for cloud accounts that sign in through the Microsoft Live OAuth endpoints and are reported
 * as ONEDRIVE. open() sends the browser to the authorization page with the redirect URL taken from
 * the shared MicrosoftOAuthContainer. Once that container holds an access token, connect() asks
 * apis.live.net for the account email, stores token, refresh token and name through
 * SettingService, and tells every listener the result. Subclasses supply the OAuth scope and the
 * three setting keys under which these values are kept, so the account survives restarts. Before
 * uploading, the stored token is probed and refreshed if the server reports it expired.
 */
package com.ralrino.service.account;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.authorisation.MicrosoftOAuthContainer;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public abstract class MSService extends AbstractAccountService {
    private final static Logger LOGGER = Logger.getLogger(MSService.class);

    @Autowired
    protected LocaleMessageSource messageSource;
    @Autowired
    protected SettingService settingService;
    @Autowired
    protected MicrosoftOAuthContainer authContainer;

    @Value("${server.host}")
    private String serverHost;
    @Value("${server.app.name}")
    private String serverAppName;

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public AccountType getType() {
        return AccountType.ONEDRIVE;
    }

    /**
     * The multi-argument URI constructor quotes characters that are illegal in a query, so the
     * space-separated scope, e.g. "wl.basic wl.emails", is sent as "wl.basic%20wl.emails".
     */
    protected URI getOpenUrl() throws URISyntaxException {
        String redirectUrl = authContainer.getAuthRedirectUrl();
        return new URI("https", "login.live.com", "/oauth20_authorize.srf",
                "client_id=YOUR_CLIENT_ID&response_type=code" +
                        "&scope=" + getScope() +
                        "&redirect_uri=" + redirectUrl, null);
    }

    /**
     * Profile request for the signed-in user; the token travels as a query parameter rather than a
     * header.
     */
    protected URI getNameUrl(String token) throws URISyntaxException {
        return new URI("https", "apis.live.net", "/v5.0/me",
                "access_token=" + token, null);
    }

    @Override
    public void open() throws ConnectException {
        // Both status texts are stored on the shared container before the browser is opened.
        authContainer.setConnectedMessage(messageSource.getMessage("status.account.connected", getServiceName()));
        authContainer.setDisconnectedMessage(messageSource.getMessage("error.account.disconnected", getServiceName()));

        try {
            Desktop.getDesktop().browse(getOpenUrl());
        } catch (URISyntaxException | IOException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect",  getServiceName()));
        }
    }

    /**
     * The client is closed by try-with-resources after the body is read into a string; the HTTP
     * status is not checked, so an error body is parsed as JSON like any other.
     */
    protected JSONObject getNameJSON(String token) throws URISyntaxException, IOException {

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(getNameUrl(token));
            String data = IOUtils.toString(client.execute(httpGet).getEntity().getContent());
            return new JSONObject(data);
        }
    }

    public String getName(String token) throws ConnectException {
        try {

            JSONObject responseBody = getNameJSON(token);

            LOGGER.debug("responseBody = " + responseBody.toString() );
            final String PREFERRED = "preferred";
            final String ACCOUNT = "account";
            // A response without "emails" (for example an error object) is treated as a lost
            // connection.
            if(!responseBody.has("emails")) {
                throw new ConnectException(messageSource.getMessage("error.account.disconnected", getServiceName()));

            }
            JSONObject emailsJSON = (JSONObject) responseBody.get("emails");
            String name;
            // "preferred" wins over "account"; when the chosen key holds JSON null the email from
            // settings is used, and the other key is not consulted, so {"preferred": null,
            // "account": "a@b"} yields the settings email.
            if(emailsJSON.has(PREFERRED)){
                name = emailsJSON.isNull(PREFERRED)? settingService.getEmail():emailsJSON.getString(PREFERRED);
            }else if(emailsJSON.has(ACCOUNT)){
                name = emailsJSON.isNull(ACCOUNT)? settingService.getEmail():emailsJSON.getString(ACCOUNT);
            }else {
                throw new ConnectException(messageSource.getMessage("error.account.disconnected", getServiceName()));
            }
            return name;
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConnectException(messageSource.getMessage("status.account.not.linked", getServiceName()));
        }
    }

    @Override
    public void connect() throws ConnectException {
        // getName runs before setAccount, so if the profile lookup throws nothing is stored and
        // listeners are not notified.
        if(StringUtils.isNotBlank(authContainer.getAccessToken())) {
            setAccount(new AccountDto(authContainer.getAccessToken(), authContainer.getRefreshToken(),
                    getName(authContainer.getAccessToken())));
            check();
        } else {
            throw new ConnectException(messageSource.getMessage("error.account.disconnected",  getServiceName()));
        }
    }

    @Override
    public void check() {
        // isConnected() is called once per listener, re-reading the settings each time; with no
        // listeners the connected property is not updated here.
        getListeners().forEach(listener -> {
            if (isConnected()) {
                listener.onConnect(getAccount().name);
            } else {
                listener.onDisconnect();
            }
        });
    }

    @Override
    public boolean isConnected() {
        AccountDto account = getAccount();
        // Connected means a non-blank stored token plus a non-null stored name; the property is
        // set as a side effect so bound UI follows every check.
        connectedProperty().setValue(StringUtils.isNotBlank(account.key) && account.name != null);
        return connectedProperty().getValue();
    }

    @Override
    public void disconnect() {
        try {
            // Listeners hear onDisconnect only if the settings delete succeeds; an SQLException is
            // logged and leaves listeners unaware.
            settingService.delete(getTokenId(), getNameId());
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    @Override
    public void setAccount(AccountDto account) {
        // A null account is ignored and leaves the stored values untouched.
        if(account != null) {
            settingService.setSetting(getTokenId(), account.key);
            settingService.setSetting(getSecretId(), account.secret);
            settingService.setSetting(getNameId(), account.name);
        }
    }

    @Override
    public AccountDto getAccount() {
        // A new DTO is built on every call straight from settings, so changes written by
        // setAccount are seen immediately.
        AccountDto accountDto = new AccountDto();
        accountDto.key = settingService.getSettingValue(getTokenId());
        accountDto.secret = settingService.getSettingValue(getSecretId());
        accountDto.name = settingService.getSettingValue(getNameId());
        return accountDto;
    }

    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        // The base upload only refreshes the token; subclasses call it first and then do the
        // actual transfer.
        refreshTokenIfNeed();
    }

    /**
     * Probes the profile endpoint with the stored token. Only the error code
     * "request_token_expired" triggers a refresh: the stored token pair is copied into the
     * container, refreshed there, and connect() then re-reads the container token and rewrites the
     * account. Any other error body is ignored, and failures are logged rather than thrown.
     */
    protected void refreshTokenIfNeed() {
        try {
            JSONObject nameJSON = getNameJSON(getAccount().key);
            if(nameJSON.has("error")) {
                JSONObject errorObj = (JSONObject) nameJSON.get("error");
                if("request_token_expired".equals(errorObj.getString("code"))){
                    authContainer.setAccessToken(getAccount().key);
                    authContainer.setRefreshToken(getAccount().secret);
                    authContainer.refreshToken();
                    connect();
                }
            }
        } catch (URISyntaxException | ConnectException | IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void setAccessToken(String token) {
        authContainer.setAccessToken(token);
    }

    /**
     * Space-separated OAuth scope placed in the authorization URL.
     */
    public abstract String getScope();

    /**
     * Setting keys under which the access token, account name and refresh token are persisted.
     */
    public abstract String getTokenId();

    public abstract String getNameId();

    public abstract String getSecretId();
}
