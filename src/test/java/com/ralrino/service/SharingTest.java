/*
 * Adds the account services to the storage context and gives tests two helpers: a call with real
 * media files and a localized-message lookup. startSharing starts ServerStandIn before building
 * the context, and each caller closes the returned context.
 */
package com.ralrino.service;

import com.ralrino.ServerStandIn;
import com.ralrino.config.BeanMock;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.i18n.LocaleResolverImpl;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.EvernoteService;
import com.ralrino.service.account.FacebookService;
import com.ralrino.service.account.GmailService;
import com.ralrino.service.account.OneDriveService;
import com.ralrino.service.account.authorisation.GoogleOAuthContainer;
import com.ralrino.service.account.authorisation.MicrosoftOAuthContainer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Starts the account services (e-mail, Evernote, Gmail, OneDrive, Facebook, their resolver and sign-in receivers)
 * with the settings and library beans on a temporary home, until the whole AppConfig context can start.
 */
abstract class SharingTest extends StorageTest {

    /**
     * The Sharing configuration also imports the storage Beans; the caller owns the returned
     * context and must close it.
     */
    static AnnotationConfigApplicationContext startSharing() throws IOException {
        ServerStandIn.start();
        return new AnnotationConfigApplicationContext(Sharing.class);
    }

    /** A video call of the library with its MP4, the MP3 beside it, two snapshots and a note. */
    static Call recordedCall(AnnotationConfigApplicationContext context) throws Exception {
        // The call's paths come from the service, so its files land in the store directory under
        // the temporary home.
        CallService calls = context.getBean(CallService.class);
        Call call = calls.create(RecordType.Video, ConversationType.ZOOM);
        // These sizes matter: EmailServiceTest adds the 2000 audio bytes to the note length as its
        // limit and expects the 3000-byte video not to fit.
        FileUtils.writeByteArrayToFile(call.getFile(), new byte[3000]);
        // The audio shares the video's path with .mp3 in place of .mp4.
        FileUtils.writeByteArrayToFile(new File(call.getFilePath().replace(".mp4", ".mp3")), new byte[2000]);
        // Snapshots go in a snapshots folder beside the video, where EmailServiceTest resolves
        // attachment names.
        File snapshots = new File(call.getFile().getParentFile(), "snapshots");
        File first = new File(snapshots, "1.jpg"), second = new File(snapshots, "2.jpg");
        FileUtils.writeByteArrayToFile(first, new byte[100]);
        FileUtils.writeByteArrayToFile(second, new byte[200]);
        call.setSnapshots(Arrays.asList(first, second));
        call.setNote("<b>Agenda</b>");
        // Saving stores the snapshots and note with the call before it is returned.
        calls.saveOrUpdate(call);
        return call;
    }

    static String message(AnnotationConfigApplicationContext context, String id, Object... args) {
        // The arguments fill the placeholders of the message with the given id, e.g. a service
        // name in the connect errors.
        return context.getBean(LocaleMessageSource.class).getMessage(id, args);
    }

    /**
     * Importing Beans brings in the settings, library, licence and theme beans of StorageTest; the
     * property file supplies the values that the configurer below resolves in placeholders.
     */
    @BeanMock
    @Configuration
    @PropertySource("/com/ralrino/config/config.properties")
    @Import({Beans.class, LocaleResolverImpl.class, LocaleMessageSource.class, UploadService.class, EmailServiceImpl.class,
            EvernoteService.class, GmailService.class, OneDriveService.class, FacebookService.class,
            GoogleOAuthContainer.class, MicrosoftOAuthContainer.class, AccountServiceResolver.class})
    static class Sharing {

        // Declared static so Spring can create this post-processor before the configuration class
        // itself and resolve placeholders in the other beans' definitions.
        @Bean
        static PropertySourcesPlaceholderConfigurer placeholders() {
            return new PropertySourcesPlaceholderConfigurer();
        }
    }
}
