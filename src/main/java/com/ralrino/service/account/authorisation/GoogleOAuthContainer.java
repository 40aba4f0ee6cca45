/*
 * Trades the one-time code from a Google sign-in redirect for tokens, and turns saved tokens back
 * into credentials. The inherited listener passes each redirect to receive. receive posts the code
 * to Google's token endpoint and packs the result into one string: the access token, then a space
 * and the refresh token if one came back. getCredential splits that string again, so a value saved
 * from getAccessToken can later build a credential for API calls.
 */
package com.ralrino.service.account.authorisation;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.http.Request;
import org.springframework.stereotype.Component;

/**
 * The Google sign-in: receives the redirect to http://localhost:port/&lt;service&gt;/oauth2callback, trades its code
 * for tokens (kept as "access refresh") and makes the credentials the Google APIs are called with.
 */
@Component
public class GoogleOAuthContainer extends HttpAuthContainer {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private final HttpTransport transport = new NetHttpTransport();
    private String accessToken;

    public String getClientId() {
        return CLIENT_ID;
    }

    public HttpTransport getTransport() {
        return transport;
    }

    public JacksonFactory getJsonFactory() {
        return JacksonFactory.getDefaultInstance();
    }

    /**
     * The credential of a token kept as "access refresh".
     */
    public Credential getCredential(String token) {
        // defaultString turns null into an empty string, which splits to an empty array, so both
        // tokens become null. A string holding only an access token leaves the refresh token null.
        String[] tokens = StringUtils.split(StringUtils.defaultString(token), ' ');
        return new GoogleCredential.Builder().setTransport(transport).setJsonFactory(getJsonFactory())
                .setClientSecrets(CLIENT_ID, CLIENT_SECRET).build()
                .setAccessToken(tokens.length > 0 ? tokens[0] : null)
                .setRefreshToken(tokens.length > 1 ? tokens[1] : null);
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected void receive(Request request) throws IOException {
        String code = request.getQuery().get("code");
        // Cleared first so that a redirect without a code, or an exchange that throws, leaves no
        // token behind and the browser is shown the disconnected message.
        accessToken = null;
        if (StringUtils.isNotBlank(code)) {
            // OAuth requires this redirect URI to match the one the sign-in started with, so it is
            // rebuilt from the listening port and the path the redirect arrived on.
            GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(transport, getJsonFactory(), CLIENT_ID, CLIENT_SECRET,
                    code, "http://localhost:" + getPort() + request.getPath().getPath()).execute();
            accessToken = response.getAccessToken() + (response.getRefreshToken() == null ? "" : " " + response.getRefreshToken());
        }
    }
}
