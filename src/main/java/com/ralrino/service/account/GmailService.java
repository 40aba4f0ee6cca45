/*
 * Sends calls by email through the Gmail API, using the Google OAuth token that GoogleService
 * keeps under "gmail-token". upload() first checks every call, then for each one builds a MIME
 * message through EmailService, addresses it from the account email to the configured recipients,
 * encodes it as a raw message and sends it, and finally has CallService delete the call's
 * transcription file. Recipients come from the comma-separated "gmail-recipients" setting, which
 * is filled with the account email when an account is set while that setting is blank.
 */
package com.ralrino.service.account;

import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Profile;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.CallService;
import com.ralrino.service.EmailService;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.StringProperty;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GmailService extends GoogleService {

    private LocaleMessageSource messageSource;
    private EmailService emailService;
    private SettingService settingService;
    private CallService callService;
    @Value("${app.name}")
    private String appName;

    private static final Logger LOGGER = Logger.getLogger(GmailService.class);
    /**
     * 25 MiB, i.e. 26,214,400 bytes, passed to EmailService as the size limit for one message.
     */
    public final long MAX_UPLOAD_SIZE = 25 * 1024 * 1024;

    @Autowired
    public GmailService(LocaleMessageSource messageSource, EmailService emailService, SettingService settingService, CallService callService) {
        this.messageSource = messageSource;
        this.emailService = emailService;
        this.settingService = settingService;
        this.callService = callService;
    }

    public GmailService() {
    }

    @Override
    public String getHost() {
        return "www.google.com";
    }

    private Gmail getGmail(String token) {
        return new Gmail.Builder(getTransport(), getJsonFactory(), getCredential(token)).setApplicationName(appName).build();
    }

    public StringProperty recipientsProperty() {
        return settingService.getPropertyString("gmail-recipients");
    }

    public List<String> getRecipients() {
        String value = recipientsProperty().getValue();
        List<String> recipients = new ArrayList<>();
        if (StringUtils.isNotBlank(value)) {
            recipients.addAll(Arrays.asList(StringUtils.split(value, ",")).stream().map(String::trim).collect(Collectors.toList()));
        }
        return recipients;
    }

    @Override
    public String getName(String token) throws ConnectException {
        try {
            // "me" means the user the token belongs to; the account name stored for Gmail is this
            // email address.
            Profile profile = getGmail(token).users().getProfile("me").execute();
            return profile.getEmailAddress();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConnectException(messageSource.getMessage("status.account.not.linked", getServiceName()));
        }
    }

    @Override
    public AccountType getType() {
        return AccountType.GMAIL;
    }

    @Override
    public String getScope() {
        // The two scopes are joined with %20 because getConnectUrl inserts the scope into the URL
        // without encoding it.
        return "https://www.googleapis.com/auth/gmail.send%20https://www.googleapis.com/auth/gmail.readonly";
    }

    @Override
    public String getTokenId() {
        return "gmail-token";
    }

    @Override
    public String getNameId() {
        return "gmail-account";
    }

    @Override
    public void setAccount(AccountDto account) {
        super.setAccount(account);
        // The account email becomes the default recipient only when no recipients are set yet, so
        // an existing list is kept.
        if (account != null && StringUtils.isBlank(recipientsProperty().getValue())) {
            recipientsProperty().setValue(account.name);
        }
    }

    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        // Every call is checked before any mail is sent, so one empty call stops the whole batch
        // with nothing sent. During sending, any Throwable is wrapped with a localized prefix and
        // the loop stops; mails already sent stay sent.
        if (calls == null || calls.isEmpty()) {
            throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
        }

        for (Call call : calls) {
            if (isEmptyUpload(call, types)) {
                throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
            }
        }

        for (Call call : calls) {
            try {
                upload(call, types);
                // After upload, delete the transcription file
                callService.deleteTranscriptionFile(call);
            } catch (Throwable e) {
                LOGGER.error("Can't create email message", e);
                throw new UploadException(messageSource.getMessage("error.email.create") + ": " + StringUtils.uncapitalize(e.getMessage()));
            }
        }
    }

    public void upload(Call call, List<UploadType> types) throws IOException, MessagingException {
        // getGmail goes through getCredential, which may refresh the token and save it before the
        // message is built.
        final Gmail gmail = getGmail(getToken());
        final MimeMessage message = emailService.createMessage(call, types, MAX_UPLOAD_SIZE);

        final List<String> recipients = getRecipients();
        final Message.RecipientType type = Message.RecipientType.TO;
        message.setFrom(new InternetAddress(getAccount().name));

        if (recipients.isEmpty()) {
            message.addRecipient(type, new InternetAddress(getAccount().name));
        } else {
            for (int i = 0; i < recipients.size(); i++) {
                // The first recipient goes in To and the rest in CC; with no recipients
                // configured, the mail goes to the account address itself.
                message.addRecipient(i == 0 ? type : Message.RecipientType.CC, new InternetAddress(recipients.get(i)));
            }
        }

        gmail.users().messages().send("me", createMessageWithEmail(message)).execute();
    }

    public com.google.api.services.gmail.model.Message createMessageWithEmail(MimeMessage email) throws MessagingException, IOException {
        // The whole MIME message, headers included, is written out and stored in the raw field as
        // URL-safe Base64.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        email.writeTo(bytes);
        final String encodedEmail = Base64.encodeBase64URLSafeString(bytes.toByteArray());
        com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
        message.setRaw(encodedEmail);
        return message;
    }

    @Override
    public String getRequiredPermission() {
        return "canSaveGmail";
    }

}
