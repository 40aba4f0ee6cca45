/*
 * Exchanges an authorization code or a stored refresh token for new tokens by POSTing to endpoints
 * that subclasses supply, and keeps the resulting token pair along with the client credentials.
 * updateToken takes the "code" query parameter from the incoming request and posts it as form
 * fields, together with the client id and secret, the redirect URI from getAuthRedirectUrl, and
 * grant_type authorization_code. refreshToken posts a body built by getRefreshTokenEntityString to
 * getRefreshTokenUrl. Both methods parse the JSON reply and overwrite the stored access and
 * refresh tokens. handleError clears both tokens. updateToken reads the client id and secret
 * through their getters, so set them before calling it.
 */
package com.ralrino.service.account.authorisation;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.http.Request;

public abstract class TokensProcessor {

    private static final Logger LOGGER = Logger.getLogger(TokensProcessor.class);

    /**
     * Names of the error-code and error-description fields, kept as public constants so other
     * classes can refer to them.
     */
    public static final String ERROR_FIELD_CODE         = "error";
    public static final String ERROR_FIELD_DESCRIPTION  = "error_description";

    /**
     * After updateToken or refreshToken this holds the access token, followed by a space and the
     * refresh token when one was returned.
     */
    private String accessToken;
    private String refreshToken;
    private String clientId;
    private String clientSecret;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void updateToken(Request request, HttpAuthContainer container) throws IOException, JSONException {
        // A new HttpClient is built for each call and is not kept between calls.
        HttpClient client = HttpClientBuilder.create().build();
        HttpPost post;
        try {
            URI authURI = getAuthUrl();
            post = new HttpPost(authURI);
            List<NameValuePair> nvps = new ArrayList<>();
            // The authorization code comes from the "code" query parameter of the incoming
            // request.
            nvps.add(new BasicNameValuePair("code", request.getQuery().get("code")));
            nvps.add(new BasicNameValuePair("client_id", getClientId()));
            nvps.add(new BasicNameValuePair("client_secret", getClientSecret()));
            nvps.add(new BasicNameValuePair("redirect_uri", getAuthRedirectUrl(container)));
            nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
            post.setEntity(new UrlEncodedFormEntity(nvps));
        }
        catch (URISyntaxException e) {
            // URISyntaxException from the subclass URL builders is wrapped so that callers only
            // handle IOException.
            throw new IOException(e);
        }
        // The response status is not checked, so an error body reaches JSON parsing, and
        // getString("access_token") then throws JSONException because the field is missing.
        String data = IOUtils.toString(client.execute(post).getEntity().getContent());

        JSONObject responseBody = new JSONObject(data);
        String refreshToken = null;
        if (responseBody.has("refresh_token")){
            refreshToken = responseBody.getString("refresh_token");
        }
        // Worked example: access "A1" with refresh "R1" stores "A1 R1"; with no refresh_token
        // field it stores "A1".
        setAccessToken(responseBody.getString("access_token") + (refreshToken == null ? "" : (" " + refreshToken)));
        // Both branches store the local value, so a reply without refresh_token sets the stored
        // refresh token to null. A later refreshToken call then does nothing.
        if (refreshToken == null){
            setRefreshToken(null);
        }else {
            setRefreshToken(refreshToken);
        }
    }

    public void refreshToken(String clientId, String clientSecret, HttpAuthContainer container) throws IOException {
        // Without a stored refresh token no request is sent and the tokens stay as they were.
        if (getRefreshToken() == null){
            return;
        }
        HttpClient client = HttpClientBuilder.create().build();

        HttpPost post;
        try {
            // The clientId and clientSecret used here are the parameters, not the stored fields.
            URI authURI = getRefreshTokenUrl(clientId, clientSecret, container);
            post = new HttpPost(authURI);
            post.setEntity(new StringEntity(getRefreshTokenEntityString(clientId, clientSecret, container)));
        }
        catch (URISyntaxException e) {
            throw new IOException(e);
        }

        // Set explicitly because StringEntity built from a String declares text/plain by default.
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        String data = IOUtils.toString(client.execute(post).getEntity().getContent());

        JSONObject responseBody = new JSONObject(data);
        String refreshToken = null;
        if (responseBody.has("refresh_token")){
            refreshToken = responseBody.getString("refresh_token");
        }
        setAccessToken(responseBody.getString("access_token") + (refreshToken == null ? "" : (" " + refreshToken)));
        if (refreshToken == null){
            setRefreshToken(null);
        }else {
            setRefreshToken(refreshToken);
        }
    }

    /**
     * The request is ignored. Clearing both tokens makes a later refreshToken call return early.
     */
    public void handleError(Request request){
        setAccessToken(null);
        setRefreshToken(null);
    }

    /*
       Abstract and enums section
     */

    public abstract URI getRefreshTokenUrl(String clientId, String clientSecret, HttpAuthContainer container) throws URISyntaxException;
    /**
     * Subclass hooks that supply the endpoints, the refresh body, the redirect values and the
     * error check on incoming requests.
     */
    public abstract String getRefreshTokenEntityString(String clientId, String clientSecret, HttpAuthContainer container) throws URISyntaxException;

    public abstract URI getAuthUrl() throws URISyntaxException;
    public abstract String getAuthRedirectUrl(HttpAuthContainer container) throws URISyntaxException;
    public abstract String getApplicationRedirectPath();
    public abstract boolean hasRequestError(Request request);

    /**
     * Kinds of token processor; it has a single constant, MS.
     */
    public enum TokensProcessorType {
        MS
    }
}
