/*
 * Links a Facebook account through a browser OAuth flow and posts call media, captions and
 * snapshot photos to the Graph endpoints named in Constant. open() sends the browser to the
 * authorize URL, with the server's token/add page as redirect and the encoded settings email as
 * state. connect() later asks the server's token/get URL for the token stored under that same
 * email, looks up the account name, and saves token and name. upload() then uses the saved token
 * as access_token: for each call it posts the video, then its captions under the returned video
 * id, then every snapshot. Account state lives only in the "facebook-token" and "facebook-account"
 * settings.
 */
package com.ralrino.service.account;

import com.ralrino.Constant;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.i18n.GoogleSpeechLanguages;
import com.ralrino.media.MediaProcessor;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.social.facebook.connect.FacebookConnectionFactory;
import org.springframework.social.oauth2.OAuth2Operations;
import org.springframework.social.oauth2.OAuth2Parameters;
import org.springframework.stereotype.Component;

/**
 *
 * Uploads to Facebook
 *
 */
@Component
public class FacebookService extends AbstractAccountService {

    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private SettingService settingService;
    @Value("${server.host}")
    private String serverHost;
    @Value("${server.app.name}")
    private String serverAppName;
    @Value("${server.protocol}")
    private String serverProtocol;
    /**
     * App id and secret build a new FacebookConnectionFactory each time open() runs.
     */
    @Value("${facebook.app.id}")
    private transient String facebookAppId;
    @Value("${facebook.app.secret}")
    private transient String facebookAppSecret;

    public static final String TITLE = "title";
    public static final String SOURCE = "source";
    public static final String MESSAGE = "message";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String TOKEN = "token";
    public static final String ERROR = "error";
    public static final String CAPTIONS = "captions_file";
    public static final String LOCALE = "default_locale";
    /**
     * 1 GiB, i.e. 1,073,741,824 bytes, checked against the length of the file actually sent, so
     * after any mp3-to-video conversion.
     */
    public static final long MAX_FILE_SIZE = 1L * 1024L * 1024L * 1024L;
    /**
     * 10,800 seconds; compared directly with call.getLength(), so that value is read as seconds.
     */
    public static final long MAX_FILE_DURATION = TimeUnit.HOURS.toSeconds(3); //seconds
    /**
     * Strips the leading code marker from Graph error messages, e.g. "(#100) Invalid parameter"
     * becomes "Invalid parameter"; replaceFirst removes only the first match.
     */
    public static final String ERROR_PATTERN = "\\(#[0-9]+\\) ";
    private static final Logger LOGGER = Logger.getLogger(FacebookService.class);

    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        for (Call call : calls) {
            try {
                uploadMedia(call, types);
                uploadSnapshots(call, types);
            } catch (IOException | URISyntaxException e) {
                LOGGER.error(e);
                throw new UploadException(e.getMessage());
            }
        }
    }

    private void uploadMedia(Call call, List<UploadType> types) throws UploadException, IOException, URISyntaxException {
        File media = getUploadMedia(call, types);
        HttpPost upload = null;
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        // Built once and added again to the captions request further down, so both requests carry
        // the same token.
        ContentBody cbAccessToken = new StringBody(getAccount().key, ContentType.TEXT_PLAIN);
        multipartEntityBuilder.addPart(ACCESS_TOKEN, cbAccessToken);
        //audio is uploaded as a video
        if (media != null && media.getCanonicalPath().endsWith(".mp3")) {
            // Conversion happens before the emptiness and size checks, so those checks see the
            // generated video rather than the mp3.
            media = MediaProcessor.getVideoFromAudio(media);
        }
        // When the upload is not empty but the media is null or missing, upload stays null and the
        // method returns without sending anything, captions included.
        if (isEmptyUpload(call, types)) {
            throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
        } else if (media != null && media.exists()) {
            // Either limit alone rejects the call before any request is built.
            if (media.length() > MAX_FILE_SIZE || call.getLength() > MAX_FILE_DURATION) {
                throw new UploadException(messageSource.getMessage("error.facebook.too.big"));
            }
            ContentBody mediaBody = new FileBody(media, "video/mp4");
            upload = new HttpPost(new URI(Constant.FACEBOOK_UPLOAD_VIDEO_URL));
            multipartEntityBuilder.addPart(SOURCE, mediaBody);
            // The title part is sent only when the title is not blank.
            if (StringUtils.isNotBlank(call.getTitle())) {
                ContentBody cbTitle = new StringBody(call.getTitle(), ContentType.TEXT_PLAIN);
                multipartEntityBuilder.addPart(TITLE, cbTitle);
            }
        }
        if (upload != null) {
            HttpClient client = HttpClientBuilder.create().build();
            upload.setEntity(multipartEntityBuilder.build());
            JSONObject response = new JSONObject(EntityUtils.toString(client.execute(upload).getEntity()));
            if (response.has(ERROR)) {
                // A Graph error object is turned into an UploadException holding its message
                // without the "(#n) " prefix.
                throw new UploadException(response.getJSONObject(ERROR).getString(MESSAGE).replaceFirst(ERROR_PATTERN, ""));
            }
            // A reply with neither error nor id is reported as an invalid token.
            if (!response.has(ID)) {
                throw new UploadException(messageSource.getMessage("error.invalid.token"));
            }
            String videoId = (String) response.get(ID);

            File subtitles = getUploadSubtitles(call, types);
            if (subtitles != null && subtitles.exists()) {
                // Need to create the file-appropriate name for a local file
                upload = new HttpPost(new URI(MessageFormat.format(Constant.FACEBOOK_UPLOAD_CAPTIONS_URL, videoId)));
                multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.addPart(ACCESS_TOKEN, cbAccessToken);

                // The tag both names the temporary copy and is sent as default_locale.
                String locale = GoogleSpeechLanguages.parse(call.getLanguage()).getTag();

                // The copy sits beside the original with the tag before ".srt"; for a tag T,
                // /x/call.srt becomes /x/call.T.srt.
                subtitles = new File(FilenameUtils.removeExtension(subtitles.getCanonicalPath()) + "." + locale + ".srt");
                subtitles.createNewFile();

                // Reads from getUploadSubtitles again because the subtitles variable now points at
                // the new empty copy.
                try (FileChannel src = new FileInputStream(getUploadSubtitles(call, types)).getChannel();
                     FileChannel dest = new FileOutputStream(subtitles).getChannel()) {
                    dest.transferFrom(src, 0, src.size());
                }

                ContentBody captionsBody = new FileBody(subtitles, "application/octet-stream");
                multipartEntityBuilder.addPart(CAPTIONS, captionsBody);

                ContentBody language = new StringBody(locale, ContentType.TEXT_PLAIN);
                multipartEntityBuilder.addPart(LOCALE, language);

                client = HttpClientBuilder.create().build();
                upload.setEntity(multipartEntityBuilder.build());
                response = new JSONObject(EntityUtils.toString(client.execute(upload).getEntity()));
                if (response.has(ERROR)) {
                    // The temporary copy is deleted both before an error is thrown and after a
                    // successful post.
                    subtitles.delete();
                    throw new UploadException(response.getJSONObject(ERROR).getString(MESSAGE).replaceFirst(ERROR_PATTERN, ""));
                }

                subtitles.delete();
            }
        }
    }

    /**
     * Sends one request per snapshot, as image/jpeg, reusing one token part. The first error or
     * missing id stops the loop, and photos posted before it remain.
     */
    private void uploadSnapshots(Call call, List<UploadType> types) throws IOException, URISyntaxException, UploadException {
        ContentBody cbAccessToken = new StringBody(getAccount().key, ContentType.TEXT_PLAIN);
        for (File snapshot : getUploadSnapshots(call, types)) {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            ContentBody mediaBody = new FileBody(snapshot, "image/jpeg");
            HttpPost upload = new HttpPost(new URI(Constant.FACEBOOK_UPLOAD_PHOTOS_URL));
            HttpClient client = HttpClientBuilder.create().build();

            multipartEntityBuilder.addPart(ACCESS_TOKEN, cbAccessToken);
            multipartEntityBuilder.addPart(SOURCE, mediaBody);
            upload.setEntity(multipartEntityBuilder.build());
            JSONObject response = new JSONObject(EntityUtils.toString(client.execute(upload).getEntity()));

            if (response.has(ERROR)) {
                throw new UploadException(response.getJSONObject(ERROR).getString(MESSAGE).replaceFirst(ERROR_PATTERN, ""));
            }
            if (!response.has(ID)) {
                throw new UploadException(messageSource.getMessage("error.invalid.token"));
            }
        }
    }

    private String getRedirectUrl() {
        return MessageFormat.format(serverProtocol + "://{0}/{1}/facebook/token/add", serverHost, serverAppName);
    }

    private String getTokenUrl() {
        return MessageFormat.format("{0}://{1}/{2}/facebook/token/get/{3}", serverProtocol, serverHost, serverAppName, "{0}");
    }

    @Override
    public List<UploadType> getSupportedUploads() {
        // No upload types are advertised for this service.
        return Collections.emptyList();
    }

    @Override
    public String getHost() {
        return "www.facebook.com";
    }

    @Override
    public AccountType getType() {
        return AccountType.FACEBOOK;
    }

    private FacebookConnectionFactory getConnectionFactory() {
        return new FacebookConnectionFactory(facebookAppId, facebookAppSecret);
    }

    @Override
    public void open() throws ConnectException {
        FacebookConnectionFactory connectionFactory = getConnectionFactory();
        OAuth2Operations oauthOperations = connectionFactory.getOAuthOperations();
        OAuth2Parameters params = new OAuth2Parameters();
        params.setRedirectUri(getRedirectUrl());
        params.setState(convertEmailAddressToUseInUrl(settingService.getEmail()));
        params.setScope("user_posts");

        String authorizeUrl = oauthOperations.buildAuthorizeUrl(params);
        try {
            URI url = new URI(authorizeUrl);
            LOGGER.info(MessageFormat.format("Open Facebook with url: {0}", url));
            Desktop.getDesktop().browse(url);
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
    }
    
    private String convertEmailAddressToUseInUrl(String email) {
    	final String PLUS_SIGN = "+";
    	if(email.contains(PLUS_SIGN)) {
    		return email.replace(PLUS_SIGN, "%20");
    	} else {
    		return email;
    	}
    }

    @Override
    public void connect() throws ConnectException {
        CloseableHttpClient client = HttpClientBuilder.create().build();
        URI url;
        JSONObject responseBody;
        try {
            url = new URI(MessageFormat.format(getTokenUrl(), convertEmailAddressToUseInUrl(settingService.getEmail())));
            responseBody = new JSONObject(EntityUtils.toString(client.execute(new HttpGet(url)).getEntity()));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
        if (responseBody.has(TOKEN)) {
            final String token = responseBody.getString(TOKEN);
            LOGGER.debug("token received");
            try {
                final String name = getName(token, client);
                LOGGER.info(MessageFormat.format("Got Facebook token for {0} from url: {1}", name, url));
                // getName can return null, leaving a saved account that isConnected() reports as
                // not connected because the name is blank.
                setAccount(new AccountDto(token, null, name));
                check();
            } catch (URISyntaxException e) {
                LOGGER.error(e);
            }
            try {
                client.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        } else {
            LOGGER.error(MessageFormat.format("No Facebook token from url: {0}", url));
            throw new ConnectException(messageSource.getMessage("error.account.disconnected", getServiceName()));
        }
    }

    /**
     * Returns the Graph name, or the settings email when the reply has a null name. Any failure,
     * including request or JSON errors, is logged and gives null; only a bad URL is thrown.
     */
    private String getName(String token, HttpClient client) throws URISyntaxException {
        URI url = new URI(MessageFormat.format(Constant.FACEBOOK_USER_URL, token));
        try {
            LOGGER.debug("url = " + url);
            HttpGet get = new HttpGet(url);

            JSONObject responseBody = new JSONObject(EntityUtils.toString(client.execute(get).getEntity()));
            LOGGER.debug("responseBody = " + responseBody.toString());
            return responseBody.isNull(NAME) ? settingService.getEmail() : responseBody.getString(NAME);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            LOGGER.error(MessageFormat.format("Can't retrieve name from Facebook with url: {0}", url));
        }
        return null;
    }

    @Override
    public boolean isConnected() {
        AccountDto account = getAccount();
        connectedProperty().setValue(StringUtils.isNotBlank(account.key) && StringUtils.isNotBlank(account.name));
        return connectedProperty().getValue();
    }

    @Override
    public void disconnect() {
        try {
            settingService.delete("facebook-token", "facebook-account");
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    @Override
    public void setAccount(AccountDto account) {
        if (account != null) {
            settingService.setSetting("facebook-token", account.key);
            settingService.setSetting("facebook-account", account.name);
        }
    }

    @Override
    public AccountDto getAccount() {
        AccountDto accountDto = new AccountDto();
        accountDto.key = settingService.getSettingValue("facebook-token");
        accountDto.name = settingService.getSettingValue("facebook-account");
        return accountDto;
    }

    @Override
    public String getRequiredPermission() {
        return "canSaveFacebook";
    }
}
