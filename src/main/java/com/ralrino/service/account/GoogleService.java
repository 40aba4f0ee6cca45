/*
 * Shared base for Google-backed accounts: OAuth linking, token storage and token refresh, while
 * subclasses supply the scope, the settings keys for token and name, and how to fetch the account
 * name. open() gives the GoogleOAuthContainer its status messages and opens the consent URL, whose
 * redirect goes to a localhost callback on the container's port. connect() then takes the access
 * token the container holds, resolves the name and saves both. getCredential() checks the token
 * with the tokeninfo endpoint before handing it out and, after a successful refresh, writes the
 * new tokens back to settings.
 */
package com.ralrino.service.account;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.authorisation.GoogleOAuthContainer;
import com.ralrino.service.account.exceptions.ConnectException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public abstract class GoogleService extends AbstractAccountService {

    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private SettingService settingService;
    @Autowired
    private GoogleOAuthContainer authContainer;
    @Value("${app.name}")
    private String appName;

    private static final Logger LOGGER = Logger.getLogger(GoogleService.class);
    /**
     * 600 seconds; a token with this much life left or less is refreshed.
     */
    public static final long MIN_EXPIRES_IN = TimeUnit.MINUTES.toSeconds(10);// 10 minutes in seconds

    public abstract String getScope();

    public abstract String getTokenId();

    public abstract String getNameId();

    public String getConnectUrl() {
        // {1,number,#} writes the port without grouping, e.g. 8080 and not "8,080". The callback
        // path segment is the lowercased type string, e.g. /gmail/oauth2callback for GMAIL. The
        // scope goes in unencoded, so getScope must return it already URL-encoded.
        // access_type=offline asks Google for a refresh token.
        return MessageFormat.format("https://accounts.google.com/o/oauth2/auth?client_id={0}&redirect_uri=http%3A%2F%2Flocalhost%3A{1,number,#}%2F{2}%2Foauth2callback&scope={3}&response_type=code&access_type=offline", authContainer.getClientId(), authContainer.getPort(), Objects.toString(getType()).toLowerCase(), getScope());
    }

    @Override
    public String getHost() {
        return "www.google.com";
    }

    @Override
    public void open() throws ConnectException {
        try {
            // The messages are given to the container before the browser opens, ready for when the
            // callback arrives.
            authContainer.setConnectedMessage(messageSource.getMessage("status.account.connected", getServiceName()));
            authContainer.setDisconnectedMessage(messageSource.getMessage("error.account.disconnected", getServiceName()));
            Desktop.getDesktop().browse(new URI(getConnectUrl()));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
    }

    public abstract String getName(String token) throws ConnectException;

    @Override
    public void connect() throws ConnectException {
        // Connect with the access token held by the OAuth container
        if (StringUtils.isNotBlank(authContainer.getAccessToken())) {
            setAccount(new AccountDto(authContainer.getAccessToken(), null, getName(authContainer.getAccessToken())));
            check();
        } else {
            throw new ConnectException(messageSource.getMessage("error.account.disconnected", getServiceName()));
        }
    }

    @Override
    public boolean isConnected() {
        AccountDto account = getAccount();
        // Unlike Facebook, only the token must be non-blank here; the name just has to be
        // non-null.
        connectedProperty().setValue(StringUtils.isNotBlank(account.key) && account.name != null);
        return connectedProperty().getValue();
    }

    @Override
    public void disconnect() {
        try {
            settingService.delete(getTokenId(), getNameId());
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    @Override
    public void setAccount(AccountDto account) {
        if (account != null) {
            settingService.setSetting(getTokenId(), account.key);
            settingService.setSetting(getNameId(), account.name);
        }
    }

    @Override
    public AccountDto getAccount() {
        AccountDto accountDto = new AccountDto();
        accountDto.key = settingService.getSettingValue(getTokenId());
        accountDto.name = settingService.getSettingValue(getNameId());
        return accountDto;
    }

    public HttpTransport getTransport() {
        return authContainer.getTransport();
    }

    public JacksonFactory getJsonFactory() {
        return authContainer.getJsonFactory();
    }

    public String getToken() {
        return getAccount().key;
    }

    public void setToken(String token) {
        // Replaces only the stored token and keeps the stored name.
        setAccount(new AccountDto(token, null, getAccount().name));
    }

    public Oauth2 getOauth(Credential credential) {
        return new Oauth2.Builder(authContainer.getTransport(), authContainer.getJsonFactory(), credential).setApplicationName(appName).build();
    }

    public Credential getCredential(String token) {
        // An IOException while checking or refreshing is logged and the existing credential is
        // returned as is. After a refresh, the stored value is the access token and the refresh
        // token separated by one space.
        Credential credential = authContainer.getCredential(token);

        //check if we need to refresh it
        try {
            if (isExpired(credential)) {
                boolean isRefreshed = credential.refreshToken();

                LOGGER.info("Refreshed token: " + isRefreshed);

                if (isRefreshed) {
                    //save refreshed access token
                    setToken(credential.getAccessToken() + " " + credential.getRefreshToken());
                }
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return credential;
    }

    private boolean isExpired(Credential credential) {
        // Returns true when expires_in is missing or at most 600, e.g. 599 gives true and 3599
        // gives false. An HTTP 400 also counts as expired; any other HTTP status or I/O error
        // returns false, so no refresh is tried.
        try {
            Oauth2 oauth2 = getOauth(credential);

            Oauth2.Tokeninfo info = oauth2.tokeninfo();
            final String data = IOUtils.toString(info.setAccessToken(credential.getAccessToken()).executeAsInputStream());
            JSONObject response = new JSONObject(data);

            LOGGER.info("Got response: " + data);

            if (response.has("expires_in")) {
                int expires = response.getInt("expires_in");
                if (expires > MIN_EXPIRES_IN) {
                    LOGGER.info("Token is not expired");
                    return false;
                }
            }

            LOGGER.info("Token is expired");
            return true;// no expires_in info or expiring soon: refresh
        } catch (HttpResponseException e) {
            LOGGER.error(e.getMessage());
            return e.getStatusCode() == 400;// Bad Request means expired
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }
}
