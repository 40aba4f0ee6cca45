/*
 * Turns a recorded call into a MIME email (HTML text plus media, snapshot, subtitle and
 * transcription attachments), writes it as an .eml file and opens that file with the desktop's
 * default handler. It also reads a contact address from the application server and posts an
 * encrypted contact form there. In upload, createMessage assembles the parts from the inherited
 * getUpload* methods and getEmailFile picks the target path. The account and connection methods do
 * nothing or return null or false, except isConnected, which reads the connected property that
 * afterPropertiesSet sets to true at startup.
 */
package com.ralrino.service;

import com.ralrino.FileHelper;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.service.account.AccountDto;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.CryptUtil;
import com.ralrino.tools.NetUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EmailServiceImpl extends EmailService implements InitializingBean {
    private final LocaleMessageSource messageSource;
    private final LocaleResolver localeResolver;
    private final SettingService settingService;
    private final CallService callService;

    @Value("${server.host}")
    private String serverHost;
    @Value("${server.app.name}")
    private String serverAppName;
    @Value("${server.protocol}")
    private String serverProtocol;

    private static final String RANDOM_FIELD = "time";
    public static final String CONTENT_TYPE = "text/html; charset=utf-8";
    /**
     * Upper bound of separate snapshot attachments: five snapshots stay five attachments, six are
     * packed into one zip by zipTooMany.
     */
    public static final int MAX_SNAPSHOTS = 5;
    private static final Logger LOGGER = Logger.getLogger(EmailServiceImpl.class);

    /**
     * Cached contact address; once it holds a non-blank value, from the server or the fallback,
     * getContactUsEmail makes no further request.
     */
    private String contactEmail;

    @Autowired
    public EmailServiceImpl(LocaleMessageSource messageSource, LocaleResolver localeResolver, SettingService settingService, CallService callService) {
        this.messageSource = messageSource;
        this.localeResolver = localeResolver;
        this.settingService = settingService;
        this.callService = callService;
    }

    @Override
    public String getDialogConnectMessage() {
        return null;
    }

    @Override
    public String getConnectingMessage() {
        return null;
    }

    @Override
    public String getConnectedMessage() {
        return null;
    }

    @Override
    public String getDialogConfirmMessage() {
        return messageSource.getMessage("dialog.email.create");
    }

    @Override
    public String getUploadingMessage(List<Call> calls) {
        // Titles are joined with a comma and a space, so calls titled A and B pass A, B as the
        // message argument.
        return messageSource.getMessage("status.email.started.creating", calls.stream().map(Call::getTitle).collect(Collectors.joining(", ")));
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public AccountType getType() {
        return AccountType.EMAIL;
    }

    @Override
    public void open() throws ConnectException {

    }

    @Override
    public void connect() throws ConnectException {

    }

    @Override
    public boolean isConnected() {
        return connectedProperty().getValue();
    }

    @Override
    public boolean isConnectible() {
        return false;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void setAccount(AccountDto account) {

    }

    @Override
    public AccountDto getAccount() {
        return null;
    }

    /**
     * Calls are handled in order; the first IOException stops the loop and is rethrown as an
     * UploadException carrying only its message, so .eml files already written for earlier calls
     * stay on disk.
     */
    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        for (Call call : calls) {
            try {
                upload(call, types);
            } catch (IOException e) {
                throw new UploadException(e.getMessage());
            }
        }
    }

    /**
     * Builds the message without a size limit, writes it to the path from getEmailFile after
     * creating missing parent directories, then opens the file. Every failure, including the
     * file-association error thrown below, lands in the outer catch.
     */
    public void upload(Call call, List<UploadType> types) throws IOException {
        try {
            MimeMessage message = createMessage(call, types, null);
            File email = getEmailFile(call);
            if (!email.getParentFile().exists()){
                email.getParentFile().mkdirs();
            }
            FileOutputStream stream = new FileOutputStream(email);
            message.writeTo(stream);
            try {
                // A failing close is only logged, because the message has already been written and
                // the file is still opened.
                stream.close();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
            try {
                Desktop.getDesktop().open(email);
            } catch (IOException e) {
                throw new IOException(messageSource.getMessage("error.file-association", null, localeResolver.getLocale()));
            }
        } catch (Throwable e) {
            LOGGER.error("Can't create email message", e);
            // The cause's message follows the localized prefix with its first letter lowered, e.g.
            // a cause Disk full ends the text as disk full.
            throw new IOException(messageSource.getMessage("error.email.create") + ": " + StringUtils.uncapitalize(e.getMessage()));
        }
    }

    @Override
    public String getContactUsEmail() {
        if (StringUtils.isBlank(contactEmail)) {
            CloseableHttpClient client = HttpClientBuilder.create().build();
            HttpGet get = new HttpGet(MessageFormat.format("{0}://{1}/{2}/records/contact-us-email", serverProtocol, serverHost, serverAppName));
            try {
                String email = IOUtils.toString(client.execute(get).getEntity().getContent());
                // Rejects a body without line breaks that contains something shaped like a markup
                // tag (an opening angle bracket, other characters, a closing one), such as an HTML
                // error page, leaving the cache unset.
                if (!email.matches(".*\\<[^>]+>.*")) {
                    contactEmail = email;
                }
            } catch (IOException e) {
                LOGGER.error("Can't get email contactUs from server", e);
            }
            try {
                client.close();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        // With nothing fetched, a fixed default is stored, so later calls return it without
        // querying the server again.
        if (StringUtils.isEmpty(contactEmail)) {
            contactEmail = "support@mail.example";
        }
        return contactEmail;
    }

    /**
     * Attachment order is media files, then snapshots or their zip, then subtitles, then the
     * transcription file; a null sizeLimit skips the size check.
     */
    @Override
    public MimeMessage createMessage(Call call, List<UploadType> types, Long sizeLimit) throws MessagingException, IOException {
        Session session = Session.getInstance(System.getProperties());
        MimeMessage message = new MimeMessage(session);
        MimeBodyPart textPart = new MimeBodyPart();
        Multipart parts = new MimeMultipart();
        String text = getUploadText(call, types);
        // Copied into a new ArrayList because zipTooMany may return an immutable single-element
        // list and entries are added below.
        List<File> files = new ArrayList<>(zipTooMany(getUploadSnapshots(call, types), MAX_SNAPSHOTS, messageSource.getMessage("apply.snapshots") + ".zip"));
        files.addAll(0, getUploadMediaList(call, types));
        files.add(getUploadSubtitles(call, types));
        // The getUploadTranscription result only decides whether to attach; the attached file
        // itself comes from callService.
        if (getUploadTranscription(call, types) != null){
            files.add(callService.getTranscriptionFile(call));
        }
        if (sizeLimit != null) {
            // Estimated size is the text's character count plus the lengths of existing files; the
            // one-element array lets the lambda add to it. A limit of 15728640 reports 15 in the
            // error, and integer division truncates, so 15000000 reports 14.
            long[] size = {StringUtils.defaultString(text, "").length()};
            files.stream().filter(file -> file != null && file.exists()).forEach(file -> size[0] += file.length());
            if (size[0] > sizeLimit){
                throw new IOException(messageSource.getMessage("error.too.big", (sizeLimit / 1024 / 1024) + " " + messageSource.getMessage("mb")));
            }
        }
        textPart.setContent(text, CONTENT_TYPE);
        parts.addBodyPart(textPart);
        for (File file : files) {
            addFile(parts, file);
        }
        message.setContent(parts);
        message.setSubject(call.getTitle());
        return message;
    }

    /**
     * With more than maxFileCount files, writes all of them as entries named by file name into
     * zipName in the system temp directory, replacing any existing file, and returns a list
     * holding only that zip; otherwise returns the input list itself, null included.
     */
    private List<File> zipTooMany(List<File> files, int maxFileCount, String zipName) throws IOException {
        if (files != null && files.size() > maxFileCount){
            File zipFile = FileUtils.getFile(FileUtils.getTempDirectory(), zipName);
            FileOutputStream output = new FileOutputStream(zipFile);
            ZipOutputStream zipOutput = new ZipOutputStream(output);
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                FileInputStream input = new FileInputStream(file);
                zipOutput.putNextEntry(entry);
                IOUtils.copy(input, zipOutput);
                input.close();
            }
            zipOutput.closeEntry();
            zipOutput.close();
            return Collections.singletonList(zipFile);
        }
        return files;
    }

    /**
     * Null or missing files are skipped without error; each attached file is sent base64-encoded,
     * with its name in the Content-Type header.
     */
    private void addFile(Multipart parts, File file) throws MessagingException, IOException {
        if (file != null && file.exists()) {
            MimeBodyPart mediaPart = new MimeBodyPart();
            mediaPart.setHeader("Content-Type", FileHelper.getMimeType(file) + "; name=\"" + file.getName() + "\"");
            mediaPart.setHeader("Content-Transfer-Encoding", "base64");
            mediaPart.attachFile(file);
            parts.addBodyPart(mediaPart);
        }
    }

    /**
     * Fails early with a localized message when there is no internet connection. The JSON body is
     * encrypted as a whole and posted, and the response body is decrypted and returned; any
     * failure in these steps is logged and replaced by a localized generic error.
     */
    @Override
    public String sendContactUsForm(HashMap<String, String> params) throws Exception {
        if (!NetUtil.hasInternetConnection()) {
            LOGGER.error("No Internet connection during send contact us");
            throw new Exception(messageSource.getMessage("no.internet.connection"));
        }
        HttpClient client = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(MessageFormat.format("{0}://{1}/{2}/contact", serverProtocol, serverHost, serverAppName));
        JSONObject requestBody = new JSONObject();
        // The timestamp makes two submissions with identical form fields produce different request
        // JSON.
        long randomValue = System.currentTimeMillis();
        requestBody.put(RANDOM_FIELD, randomValue)
                .put(NAME, params.get(NAME))
                .put(PHONE, params.get(PHONE))
                .put(EMAIL, params.get(EMAIL))
                .put(COMMENTS, params.get(COMMENTS));
        try {
            post.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));
            String data = IOUtils.toString(client.execute(post).getEntity().getContent());
            return CryptUtil.decrypt(data);
        } catch (Exception e) {
            LOGGER.error("Can't send email contactUs ", e);
            throw new Exception(messageSource.getMessage("error.email.contact.us"));
        }
    }

    /**
     * Snapshot calls get a file in the store directory named after the snapshot directory, e.g. a
     * snap directory named shots gives shots.eml; other calls derive the name from the recording's
     * path with an .eml extension.
     */
    private File getEmailFile(Call call) {
        File emailFile;
        if (!call.getMediaType().equals(RecordType.Snapshot)) {
            emailFile = new File(FileHelper.changeExtension(call.getFilePath(), ".eml"));
        } else {
            emailFile = new File(settingService.getStoreDirectory(), settingService.getSnapDirectory().getName() + ".eml");
        }
        return emailFile;
    }

    /**
     * Called by Spring after injection: sets the confirm setting for the email type to true and
     * sets the connected property that isConnected reads.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        settingService.setConfirm(getType(), true);
        connectedProperty().setValue(true);
    }

    @Override
    public String getRequiredPermission() {
        return "canSendEmail";
    }
}
