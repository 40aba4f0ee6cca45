/*
 * Copies recorded calls into the user's OneDrive through the Live REST API, extending the shared
 * Microsoft sign-in and token handling. For each call it fetches the drive quota, rejects the call
 * if its files would not fit, ensures a folder named after the application and a subfolder named
 * after the call, and then uploads media, the call text as an HTML document saved with a .doc
 * name, snapshots, subtitles and the transcription. All calls are validated before any file is
 * sent. Folder creation falls back to a name lookup when the server reports the folder already
 * exists. Each successful upload replaces the JSON kept in lastUploaded, which a public getter
 * exposes.
 */
package com.ralrino.service.account;

import com.ralrino.Constant;
import com.ralrino.dao.Call;
import com.ralrino.service.CallService;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.HtmlCleaner;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OneDriveService extends MSService {
    private final static Logger LOGGER = Logger.getLogger(OneDriveService.class);

    /**
     * Characters that encodeFolderName replaces with CHAR_TO_REPLACE before a folder name is sent
     * to the server.
     */
    public static final char[] BAD_FOLDER_CHARS = new char[]{'.', '\\', '/', ':', ';', '*', '<', '>', '|', '?'};

    public static final char CHAR_TO_REPLACE = '_';

    @Value("${app.name}")
    private String appName;

    /**
     * Response of the most recent successful file upload; each upload overwrites it, so after a
     * batch it describes only the last file sent.
     */
    private JSONObject lastUploaded;

    private CallService callService;

    /**
     * CallService is injected through the constructor and is used only to fetch and then delete a
     * call's transcription file.
     */
    @Autowired
    public OneDriveService(CallService callService) {
        this.callService = callService;
    }

    @Override
    public String getScope() {
        // Space-separated; the URI constructor in the base class percent-encodes the spaces when
        // building the authorization URL.
        return "wl.basic wl.emails wl.signin onedrive.readwrite wl.skydrive_update";
    }

    @Override
    public String getTokenId() {
        // Setting keys used by the base class to persist the token, account name and refresh
        // token.
        return "one-drive-token";
    }

    @Override
    public String getNameId() {
        return "one-drive-account";
    }

    @Override
    public String getSecretId() {
        return "one-drive-secret";
    }

    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        // The token refresh runs first, so even an empty call list causes a profile request before
        // the list is rejected.
        super.upload(calls, types);
        if(calls == null || calls.isEmpty()) {
            throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
        }
        // Every call is checked before anything is uploaded, so one call with nothing selected
        // aborts the whole batch with no partial upload.
        for(Call call : calls) {
            if(isEmptyUpload(call, types)) {
                throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
            }
        }
        for(Call call : calls) {
            List<File> media = getUploadMediaList(call, types);
            //Get quota
            JSONObject quotaObj = getQuota();
            long quota = quotaObj.getLong("quota");
            long available = quotaObj.getLong("available");
            //Calculate upload content size
            long mediaLen = 0;
            String html = null;
            long htmlLen = 0;
            if(!media.isEmpty()) {
                for (File file : media) {
                    mediaLen += file.length();
                }
            }
            String uploadText = getUploadText(call, types);
            if(StringUtils.isNotBlank(uploadText)) {
                // The call text is passed through HtmlCleaner.fixHtml and wrapped in an XHTML
                // document; its length counts toward the quota check below.
                html = MessageFormat.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>{0}</body></html>", HtmlCleaner.fixHtml(uploadText));
                htmlLen = html.getBytes().length;
            }
            //Compare upload content size with quota
            if((mediaLen + htmlLen) > available) {
                throw new UploadException(messageSource.getMessage("error.one.drive.quota") + ": " + quota / 1024 / 1024 + " " + messageSource.getMessage("mb"), true);
            }
            // The inner call ensures the application folder at the drive root; the outer call then
            // ensures the call's folder inside it. Both run for every call and rely on the
            // "already exists" fallback on repeats.
            JSONObject folder = createFolder(call.getTitle(), folderId(createFolder(appName, null)));
            if(!media.isEmpty()) {
                for (File mediaFile : media) {
                    setLastUploaded(upload(mediaFile.getName(), null, folderId(folder), mediaFile));
                }
            }
            if(StringUtils.isNotBlank(uploadText)) {
                // The HTML is written to a temp file named by the current millisecond and uploaded
                // under the call title plus ".doc"; the temp file is removed once the upload
                // returns.
                File docFile = new File(FileUtils.getTempDirectory(), System.currentTimeMillis() + ".doc");
                try {
                    FileUtils.write(docFile, html, Constant.CHARSET.toString());
                    setLastUploaded(upload(call.getTitle() + ".doc", null, folderId(folder), docFile));
                    FileUtils.deleteQuietly(docFile);
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new UploadException(e.getMessage());
                }
            }
            for (File snapshot : getUploadSnapshots(call, types)) {
                setLastUploaded(upload(snapshot.getName(), null, folderId(folder), snapshot));
            }
            File subtitles = getUploadSubtitles(call, types);
            if(subtitles != null) {
                setLastUploaded(upload(subtitles.getName(), null, folderId(folder), subtitles));
            }
            // The transcription is uploaded only when it was selected and CallService produces a
            // file; that file is deleted after a successful upload.
            if(getUploadTranscription(call, types) != null) {
                File transcription = callService.getTranscriptionFile(call);
                if(transcription != null) {
                    setLastUploaded(upload(transcription.getName(), null, folderId(folder), transcription));
                    callService.deleteTranscriptionFile(call);
                }
            }
        }
    }

    /**
     * Files collection of a folder; uploads are POSTed here with the token in the query string.
     */
    private URI getUploadFileURI(String parentFolderId, String token) throws URISyntaxException {
        String urlString = "/v5.0/" + parentFolderId + "/" + "files";
        return new URI("https", "apis.live.net", urlString, "access_token=" + token, null);
    }

    /**
     * Sends one file as a multipart POST with the fixed boundary "A300x", also set explicitly in
     * the Content-Type header so both agree. An "error" object in the response is logged and
     * turned into an UploadException; otherwise the response JSON, whose "id" is logged, is
     * returned.
     */
    private JSONObject upload(String title, String description, String parentId, File fileContent) throws UploadException {
        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(getUploadFileURI(parentId, getAccount().key));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setBoundary("A300x");
            builder.addPart("file", new FileBody(fileContent, ContentType.APPLICATION_OCTET_STREAM, title));
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            HttpEntity multipartEntity = builder.build();
            post.setEntity(multipartEntity);
            post.setHeader("Content-Type", "multipart/form-data; boundary=A300x");
            post.setHeader("boundary", "A300x");
            String data = IOUtils.toString(client.execute(post).getEntity().getContent());
            JSONObject responseBody = new JSONObject(data);
            if (responseBody.has("error")) {
                String logErrorMessage = ((JSONObject) responseBody.get("error")).getString("message");
                LOGGER.error("Error Uploaded file :" + fileContent.getName() + " with message: " + logErrorMessage);
                throw new UploadException(messageSource.getMessage("error.one.drive.on.upload",  getServiceName()));
            }
            LOGGER.info("Uploaded file " + fileContent.getName() + " with ID: " + folderId(responseBody));
            return responseBody;
        } catch (URISyntaxException|IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new UploadException(e.getMessage());
        }
    }

    /**
     * A null id targets the drive root; otherwise the folder with that id. No token is put in the
     * query because createFolder sends it as a Bearer header.
     */
    private URI getCreateFolderURI(String folderId) throws URISyntaxException {
        if(folderId == null) {
            return new URI("https", "apis.live.net", "/v5.0/me/skydrive", null, null);
        }
        return new URI("https", "apis.live.net", "/v5.0/" + folderId, null, null);
    }

    /**
     * Reads the "id" field; org.json throws JSONException when it is absent.
     */
    private String folderId(JSONObject folderJSON) throws UploadException {
        return folderJSON.getString("id");
    }


    private URI getTopLevelFilesURI(String accessToken) throws URISyntaxException {
        return new URI("https", "apis.live.net", "/v5.0/me/skydrive/files", "access_token="+accessToken, null);
    }

    private URI getFilesURIByFolderId(String parentFolderId, String token) throws URISyntaxException {
        String urlString = "/v5.0/" + parentFolderId + "/" + "files";
        return new URI("https", "apis.live.net", urlString, "access_token=" + token, null);
    }

    /**
     * Looks up an existing folder by name. The top-level listing is searched first: with a null
     * parent the folder is returned from there directly. Otherwise the folder must sit under
     * parentFolderId, which is listed only if a top-level entry named like the application exists.
     * Example: app folder present at the root, call folder "A_B" requested under parent p, so p's
     * files are listed and the entry named "A_B" is returned. Anything not found ends in an
     * UploadException.
     */
    private JSONObject getFolderByName(String parentFolderId, String folderName, String token) throws URISyntaxException, IOException, UploadException {
        HttpClient client = HttpClientBuilder.create().build();
        HttpGet get = new HttpGet(getTopLevelFilesURI(token));
        String data = IOUtils.toString(client.execute(get).getEntity().getContent());
        JSONObject responseBody = new JSONObject(data);
        if (responseBody.has("error")) {
            String logErrorMessage = ((JSONObject) responseBody.get("error")).getString("message");
            LOGGER.error("Error create folder :" + folderName + " with parent folder id: " + parentFolderId + " with message: " + logErrorMessage);
            throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
        }
        JSONArray dataArray = (JSONArray) responseBody.get("data");
        JSONObject appRootObj = null;
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject folderObj = (JSONObject) dataArray.get(i);
            if (appName.equals(folderObj.getString("name"))) {
                appRootObj = folderObj;
                break;
            }
        }
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject folderObj = (JSONObject) dataArray.get(i);
            if (parentFolderId == null && folderName.equals(folderObj.getString("name"))) {
                return folderObj;
            }
        }

        if (appRootObj != null) {
            get = new HttpGet(getFilesURIByFolderId(parentFolderId, token));
            data = IOUtils.toString(client.execute(get).getEntity().getContent());
            responseBody = new JSONObject(data);
            if (responseBody.has("error")) {
                String logErrorMessage = ((JSONObject) responseBody.get("error")).getString("message");
                LOGGER.error("Error create folder :" + folderName + " with parent folder id: " + parentFolderId + " with message: " + logErrorMessage);
                throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
            }
            dataArray = (JSONArray) responseBody.get("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject folderObj = (JSONObject) dataArray.get(i);
                if (folderName.equals(folderObj.getString("name"))) {
                    return folderObj;
                }
            }
            throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
        } else {
            throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
        }
    }

    /**
     * Creates a folder by POSTing {"name": encodedTitle} to the parent, or to the root when
     * folderId is null. A "resource_already_exists" error switches to getFolderByName with the
     * same encoded name, so repeated uploads reuse folders; other errors and I/O failures become
     * UploadExceptions.
     */
    private JSONObject createFolder(String folderTitle, String folderId) throws UploadException {
        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(getCreateFolderURI(folderId));
            post.setHeader("Content-Type", "application/json; charset=UTF-8");
            post.setHeader("Authorization", "Bearer " + getAccount().key);
            JSONObject nameObject = new JSONObject();

            String encodedFolderName = encodeFolderName(folderTitle);
            nameObject.put("name", encodedFolderName);
            post.setEntity(new ByteArrayEntity(nameObject.toString().getBytes("UTF-8")));
            String data = IOUtils.toString(client.execute(post).getEntity().getContent());

            JSONObject responseBody = new JSONObject(data);
            if (responseBody.has("error")) {
                if (((JSONObject) responseBody.get("error")).getString("code").equals("resource_already_exists")) {
                    JSONObject resultObj = getFolderByName(folderId, encodedFolderName, getAccount().key);
                    if (resultObj.has("error")) {
                        String logErrorMessage = ((JSONObject) responseBody.get("error")).getString("message");
                        LOGGER.error("Error create folder :" + folderTitle + " with parent folder id: " + folderId + " with message: " + logErrorMessage);
                        throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
                    }
                    responseBody = resultObj;
                } else {
                    String logErrorMessage = ((JSONObject) responseBody.get("error")).getString("message");
                    LOGGER.error("Error create folder :" + folderTitle + " with parent folder id: " + folderId + " with message: " + logErrorMessage);
                    throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
                }
            }
            return responseBody;
        } catch (URISyntaxException|IOException e) {
            throw new UploadException(messageSource.getMessage("error.one.drive.folder.creation", getServiceName()));
        }
    }

    /**
     * Example: "Call 12.05: a/b?" becomes "Call 12_05_ a_b_"; each bad character is replaced in
     * turn, so the string is scanned once per entry.
     */
    protected String encodeFolderName(String folderName) {
        for (char c : BAD_FOLDER_CHARS) {
            folderName = folderName.replace(c, CHAR_TO_REPLACE);
        }
        return folderName;
    }

    public JSONObject getLastUploaded() {
        return lastUploaded;
    }

    private void setLastUploaded(JSONObject lastUploaded) {
        this.lastUploaded = lastUploaded;
    }

    private URI getQuotaURI(String token) throws URISyntaxException {
        return new URI("https", "apis.live.net", "/v5.0/me/skydrive/quota", "access_token=" + token, null);
    }

    /**
     * Returns the quota JSON whose "quota" and "available" byte counts upload() reads; an error
     * body or I/O failure becomes an UploadException with the quota message.
     */
    public JSONObject getQuota() throws UploadException {
        try {
            HttpClient client = HttpClientBuilder.create().build();
            HttpGet get = new HttpGet(getQuotaURI(getAccount().key));
            String data = IOUtils.toString(client.execute(get).getEntity().getContent());
            JSONObject responseBody = new JSONObject(data);

            if (responseBody.has("error")) {
                String logErrorMessage = ((JSONObject) responseBody.get("error")).getString("message");
                LOGGER.error("Error get quota with message: " + logErrorMessage);
                throw new UploadException(messageSource.getMessage("error.one.drive.on.quota", getServiceName()));
            }
            return responseBody;
        } catch (IOException| URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
            throw new UploadException(messageSource.getMessage("error.one.drive.on.quota", getServiceName()));
        }
    }

    @Override
    public String getRequiredPermission() {
        // Permission name required for this service to be offered.
        return "canSaveOneDrive";
    }

}
