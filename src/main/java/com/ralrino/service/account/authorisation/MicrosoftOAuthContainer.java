/*
 * Handles the Microsoft sign-in on the local HTTP container. One TokensProcessor, made as an
 * anonymous subclass, holds the client credentials and the access and refresh tokens, and the
 * container's public methods hand their work to it. A redirect reaching receive either goes to the
 * processor's error handling or has its code traded for tokens. refreshToken later sends the
 * stored refresh token to the same redeem address.
 */
package com.ralrino.service.account.authorisation;

import com.ralrino.Constant;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.simpleframework.http.Request;
import org.springframework.stereotype.Component;

/**
 * The Microsoft sign-in: receives the redirect to http://localhost:port/microsoft/token/add and trades its code for
 * tokens, or refreshes them, through the Microsoft {@link TokensProcessor}.
 */
@Component
public class MicrosoftOAuthContainer extends HttpAuthContainer {

    /**
     * Subclass that supplies the Microsoft endpoints, refresh form body and error check; the
     * tokens the container exposes are read from and written to this processor.
     */
    private final TokensProcessor processor = new TokensProcessor() {
        @Override
        public URI getRefreshTokenUrl(String clientId, String clientSecret, HttpAuthContainer container) throws URISyntaxException {
            // Refresh requests go to the redeem address that getAuthUrl builds.
            return getAuthUrl();
        }

        @Override
        public String getRefreshTokenEntityString(String clientId, String clientSecret, HttpAuthContainer container) throws URISyntaxException {
            // The redirect address is rebuilt from the container's current port, so it matches the
            // one given at sign-in only while the port is unchanged; getRefreshToken here is the
            // processor's own stored token.
            return "client_id=" + clientId + "&redirect_uri=" + getAuthRedirectUrl(container) + "&client_secret=" + clientSecret
                    + "&refresh_token=" + getRefreshToken() + "&grant_type=refresh_token";
        }

        @Override
        public URI getAuthUrl() throws URISyntaxException {
            // Four-argument URI constructor (scheme, host, path, fragment); the path gets its
            // leading slash here and no fragment is set.
            return new URI("https", Constant.MS_OAUTH_HOST, "/" + Constant.MS_OAUTH_REDEEM_PATH, null);
        }

        @Override
        public String getAuthRedirectUrl(HttpAuthContainer container) {
            return "http://localhost:" + container.getPort() + getApplicationRedirectPath();
        }

        @Override
        public String getApplicationRedirectPath() {
            return Constant.MS_REDIRECT_PATH;
        }

        @Override
        public boolean hasRequestError(Request request) {
            // An error parameter in the redirect's query marks a refused or failed sign-in.
            return request.getQuery().containsKey(ERROR_FIELD_CODE);
        }
    };

    /**
     * The credentials are put on the processor at construction, before refreshToken reads them
     * back through getClientId and getClientSecret.
     */
    public MicrosoftOAuthContainer() {
        processor.setClientId("YOUR_CLIENT_ID");
        processor.setClientSecret("YOUR_CLIENT_SECRET");
    }

    public String getAuthRedirectUrl() throws URISyntaxException {
        return processor.getAuthRedirectUrl(this);
    }

    public void refreshToken() throws IOException {
        processor.refreshToken(processor.getClientId(), processor.getClientSecret(), this);
    }

    @Override
    public String getAccessToken() {
        return processor.getAccessToken();
    }

    public void setAccessToken(String accessToken) {
        processor.setAccessToken(accessToken);
    }

    public String getRefreshToken() {
        return processor.getRefreshToken();
    }

    public void setRefreshToken(String refreshToken) {
        processor.setRefreshToken(refreshToken);
    }

    @Override
    protected void receive(Request request) throws IOException {
        // A redirect with no code is handled as an error even without an error field, since there
        // is nothing to redeem.
        if (processor.hasRequestError(request) || !request.getQuery().containsKey("code")) {
            processor.handleError(request);
        } else {
            processor.updateToken(request, this);
        }
    }
}
