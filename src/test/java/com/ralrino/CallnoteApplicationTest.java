package com.ralrino;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.messages;
import static com.ralrino.RunningCallnote.licenceStage;
import static com.ralrino.RunningCallnote.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.SettingService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class CallnoteApplicationTest {

    @Test
    void startLogsItselfAndTheLicenceWindowShowsTheRefusal() throws Exception {
        // Scene graph reads run on the JavaFX thread, as do the lookups below.
        Parent page = onFx(() -> licenceStage().getScene().getRoot());
        LocaleMessageSource messages = messages();

        String log = FileUtils.readFileToString(bean(SettingService.class).getRootLog(), StandardCharsets.UTF_8);
        // The whole log is the failure message, so a mismatch shows what was written.
        assertTrue(log.contains("Started Callnote version 1.0.0 build 1"), log);
        // the server answered: no e-mail is stored, so the window asks for one and shows no connection error
        assertFalse(ServerStandIn.logged("version").isEmpty());
        String error = onFx(() -> ((Label) page.lookup("#errorText")).getText());
        // The error label may hold text, but neither the no-connection nor the licence validation
        // message.
        assertFalse(Arrays.asList(messages.getMessage("no.internet.connection"), messages.getMessage("error.license.validate"))
                .contains(error), error);
        assertFalse(onFx(() -> page.lookup("#errorBox").isVisible()));
    }

    @Test
    void textsTakePlainAndBoundArgumentsInTheirPlaces() throws Exception {
        StringProperty part = new SimpleStringProperty("the note");
        // The second argument is a property, so the returned text is bound to it rather than
        // formatted once.
        StringProperty text = messages().messageProperty("status.account.uploading", "Evernote", part);
        assertEquals("Sending the note to Evernote...", text.get());
        // Changing the bound part must update the text without asking the message source again.
        part.set("the audio");
        assertEquals("Sending the audio to Evernote...", text.get());
    }
}
