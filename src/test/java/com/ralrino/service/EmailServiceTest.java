/*
 * Checks how the e-mail service turns a recorded call into a MIME message: the file it writes
 * beside the video, the parts it includes for the chosen upload types, and the size limit that
 * refuses media. Both tests use the call built by recordedCall, whose file sizes (a 3000-byte
 * video, 2000-byte audio, 100- and 200-byte snapshots and a 13-character note) set the numbers in
 * the limit test.
 */
package com.ralrino.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralrino.dao.Call;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.UploadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class EmailServiceTest extends SharingTest {

    @Test
    void callIsWrittenAsAnEmlWithThePartsChosen() throws Exception {
        try (AnnotationConfigApplicationContext context = startSharing()) {
            Call call = recordedCall(context);
            // Any UploadException must carry the file-association error; the written .eml is
            // parsed below whether or not upload threw.
            try {
                context.getBean(EmailService.class).upload(Collections.singletonList(call),
                        Arrays.asList(UploadType.TEXT, UploadType.VIDEO, UploadType.SNAPSHOT));
            } catch (UploadException e) {
                // No program here opens .eml files: the desktop's refusal is reported as the program's own error
                assertEquals(message(context, "error.email.create") + ": " + StringUtils.uncapitalize(message(context, "error.file-association")),
                        e.getMessage());
            }

            MimeMessage message;
            // The message file takes the video's path with .mp4 replaced by .eml.
            try (InputStream input = new FileInputStream(call.getFilePath().replace(".mp4", ".eml"))) {
                message = new MimeMessage(Session.getInstance(new Properties()), input);
            }
            assertEquals(call.getTitle(), message.getSubject());
            MimeMultipart parts = (MimeMultipart) message.getContent();
            // The first body part is the note's HTML as stored; the attachments follow it.
            assertEquals("<b>Agenda</b>", parts.getBodyPart(0).getContent());
            List<String> names = new ArrayList<>();
            // Starts at 1 to skip the note; each attachment's bytes must match its source file.
            for (int i = 1; i < parts.getCount(); i++) {
                BodyPart part = parts.getBodyPart(i);
                names.add(part.getFileName());
                // The video is attached under the call file's name, and the snapshots under bare
                // names that are resolved in the snapshots folder beside it.
                File file = part.getFileName().endsWith(".mp4") ? call.getFile() : new File(call.getFile().getParentFile(), "snapshots/" + part.getFileName());
                assertArrayEquals(FileUtils.readFileToByteArray(file), IOUtils.toByteArray(part.getInputStream()));
            }
            // For TEXT, VIDEO and SNAPSHOT the video comes first, then the snapshots in the order
            // set on the call.
            assertEquals(Arrays.asList(call.getFile().getName(), "1.jpg", "2.jpg"), names);
        }
    }

    @Test
    void sizeLimitRefusesMediaThatDoNotFit() throws Exception {
        try (AnnotationConfigApplicationContext context = startSharing()) {
            Call call = recordedCall(context);
            EmailService email = context.getBean(EmailService.class);
            // 2000 audio bytes plus the 13-character note make exactly 2013, so audio and text
            // just fit.
            long limit = 2000 + "<b>Agenda</b>".length();

            // Two parts: the note and the audio.
            assertEquals(2, ((MimeMultipart) email.createMessage(call, Arrays.asList(UploadType.AUDIO, UploadType.TEXT), limit).getContent()).getCount());
            // Adding the 3000-byte video passes the limit, so createMessage throws instead of
            // returning a message.
            IOException tooBig = assertThrows(IOException.class,
                    () -> email.createMessage(call, Arrays.asList(UploadType.VIDEO, UploadType.AUDIO, UploadType.TEXT), limit));
            // The size in the error is "0" followed by the localized unit name.
            assertEquals(message(context, "error.too.big", "0 " + message(context, "mb")), tooBig.getMessage());
        }
    }
}
