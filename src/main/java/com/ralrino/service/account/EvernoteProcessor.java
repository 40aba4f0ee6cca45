/*
 * Wraps an Evernote client factory built from a token and a store URL. It reads the user, the
 * notebooks and the upload quota left, and posts a call as a note. An upload first checks the
 * protocol version and gathers the media, subtitle and snapshot files. It then turns each file
 * into a resource with an MD5 hash, builds the note body from templates with one media tag per
 * resource, and creates the note, turning auth errors into the program's exception.
 */
package com.ralrino.service.account;

import com.evernote.auth.EvernoteAuth;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.NoteStoreClient;
import com.evernote.clients.UserStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.Constants;
import com.evernote.thrift.TException;
import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.RecordType;
import com.ralrino.service.account.exceptions.EvernoteAuthException;
import com.ralrino.service.account.exceptions.EvernoteEmptyFileException;
import com.ralrino.service.account.exceptions.EvernoteIncompatibleProtocolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Talks to the Evernote account of a token through the evernote-api clients: the user, the notebooks, the upload
 * quota left, and a call posted as a note with its files attached.
 */
public class EvernoteProcessor {

    /**
     * Shared by every call on this processor; each store accessor asks it for a new client.
     */
    private final ClientFactory factory;

    private EvernoteProcessor(String token, String storeUrl) {
        this.factory = new ClientFactory(new EvernoteAuth(com.evernote.auth.EvernoteService.PRODUCTION, token, storeUrl, null, 0));
        this.factory.setUserAgent(Constant.EVERNOTE_USER_AGENT);
    }

    /**
     * Returns a new processor on each call.
     */
    public static EvernoteProcessor getInstance(String token, String storeUrl, LocaleMessageSource messageSource) {
        return new EvernoteProcessor(token, storeUrl);
    }

    private UserStoreClient getUserStore() throws TException {
        return factory.createUserStoreClient();
    }

    private NoteStoreClient getNoteStore() throws EDAMUserException, EDAMSystemException, TException {
        return factory.createNoteStoreClient();
    }

    public User getUser() throws EDAMUserException, EDAMSystemException, TException {
        return getUserStore().getUser();
    }

    public List<Notebook> getNotebooks() throws EDAMUserException, EDAMSystemException, TException {
        return getNoteStore().listNotebooks();
    }

    /**
     * The bytes the account may still upload this month.
     */
    public long getQuota() throws EDAMUserException, EDAMSystemException, TException {
        // Upload limit minus the bytes uploaded so far: a limit of 62914560 with 10485760 uploaded
        // leaves 52428800. One user-store client and one note-store client are made for this.
        return getUser().getAccounting().getUploadLimit() - getNoteStore().getSyncState().getUploaded();
    }

    public void upload(String title, String html, List<String> tags, File subtitles, List<File> snapshots, List<File> media,
                       String notebookGuid, RecordType recordType)
            throws EvernoteEmptyFileException, EvernoteAuthException, EvernoteIncompatibleProtocolException, EDAMNotFoundException,
            EDAMUserException, EDAMSystemException, TException, IOException {
        // The version check runs before any file is read, so an out-of-date protocol fails without
        // reading or sending anything.
        if (!getUserStore().checkVersion(Constant.EVERNOTE_USER_AGENT, Constants.EDAM_VERSION_MAJOR, Constants.EDAM_VERSION_MINOR)) {
            throw new EvernoteIncompatibleProtocolException();
        }
        List<File> files = new ArrayList<>();
        // For a snapshot recording the media files are left out, while subtitles and snapshots are
        // still attached. Files keep the order media, subtitles, snapshots.
        if (recordType != RecordType.Snapshot && media != null) {
            files.addAll(media);
        }
        if (subtitles != null) {
            files.add(subtitles);
        }
        if (snapshots != null) {
            files.addAll(snapshots);
        }

        Note note = new Note();
        StringBuilder mediaTags = new StringBuilder();
        note.setTitle(title);
        note.setTagNames(tags);
        // A blank GUID leaves the notebook unset, so the service chooses where the note goes.
        if (StringUtils.isNotBlank(notebookGuid)) {
            note.setNotebookGuid(notebookGuid);
        }
        for (File file : files) {
            Resource resource = getResource(file);
            note.addToResources(resource);
            // Each tag gets the MIME type as {0} and the body hash as {1}, written as 32
            // lower-case hex characters for the 16-byte MD5. The hash ties the tag to its
            // resource.
            mediaTags.append(MessageFormat.format(Constant.EVERNOTE_MEDIA_TEMPLATE, resource.getMime(), HexFormat.of().formatHex(resource.getData().getBodyHash())));
        }
        // {0} is the caller's HTML and {1} the media tags joined together, in the same order as
        // the resources.
        note.setContent(MessageFormat.format(Constant.EVERNOTE_NOTE_TEMPLATE, html, mediaTags));

        try {
            getNoteStore().createNote(note);
        } catch (EDAMUserException e) {
            // Only invalid-auth and permission-denied errors become EvernoteAuthException,
            // carrying the code and parameter; other user errors are rethrown unchanged.
            if (e.getErrorCode() == EDAMErrorCode.INVALID_AUTH || e.getErrorCode() == EDAMErrorCode.PERMISSION_DENIED) {
                throw new EvernoteAuthException(e.getErrorCode(), e.getParameter());
            }
            throw e;
        }
    }

    private Resource getResource(File file) throws IOException, EvernoteEmptyFileException {
        byte[] body;
        // The whole file is read into memory, because the resource body carries its bytes.
        try (InputStream input = new FileInputStream(file)) {
            body = IOUtils.toByteArray(input);
        }
        // An empty file stops the whole upload. Resources are built before createNote, so no note
        // is made when any attached file is empty.
        if (body.length == 0) {
            throw new EvernoteEmptyFileException(file.getName());
        }
        Data data = new Data();
        data.setBody(body);
        data.setSize(body.length);
        try {
            // Every Java platform must provide MD5, so this catch only wraps the checked exception
            // as an IOException.
            data.setBodyHash(MessageDigest.getInstance("MD5").digest(body));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        ResourceAttributes attributes = new ResourceAttributes();
        attributes.setFileName(file.getName());
        Resource resource = new Resource();
        resource.setData(data);
        resource.setMime(FileHelper.getMimeType(file));
        resource.setAttributes(attributes);
        return resource;
    }
}
