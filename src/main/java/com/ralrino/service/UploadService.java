/*
 * Decides, for one call and a set of requested upload types, which text, media file, subtitles,
 * transcription and snapshots to upload, returning empty values for parts not requested.
 * isEmptyUpload combines every getter to tell whether anything would be sent, and hasUpload
 * applies it to a single type or to a list of calls. Snapshots fall back to CallService when the
 * call holds none.
 */
package com.ralrino.service;

import com.ralrino.FileHelper;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.service.account.UploadType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UploadService {
    /**
     * getUploadMedia uses only the first entry, while getUploadMediaList adds one audio file per
     * entry.
     */
    private static final List<String> AUDIO_EXTENSIONS_LIST = Collections.singletonList(".mp3");

    @Autowired
    private CallService callService;

    public String getUploadText(Call call, boolean withTitle, List<UploadType> types) {
        // The title and two line breaks appear only when TEXT is requested; without TEXT the
        // result is empty even if withTitle is true.
        String title = withTitle ? call.getTitle() + "<br/>" + "<br/>" : "";
        return types.contains(UploadType.TEXT) ? title + call.getNote() : "";
    }

    public String getUploadText(Call call, List<UploadType> types) {
        return getUploadText(call, false, types);
    }

    public File getUploadMedia(Call call, List<UploadType> types) {
        String filePath = call.getFilePath();
        File media = null;
        // A video call requested without VIDEO falls back to the audio extension when AUDIO is
        // requested, and to no media otherwise.
        if (call.getMediaType() == RecordType.Video && !types.contains(UploadType.VIDEO)) {
            if (types.contains(UploadType.AUDIO)) {
                filePath = FileHelper.changeExtension(filePath, AUDIO_EXTENSIONS_LIST.get(0));
            } else {
                filePath = null;
            }
        }
        if (call.getMediaType() == RecordType.Audio && !types.contains(UploadType.AUDIO)) {
            filePath = null;
        }

        // Snapshot calls never yield a media file; existence is not checked here but in
        // isEmptyUpload.
        if (filePath != null && call.getMediaType() != RecordType.Snapshot) {
            media = new File(filePath);
        }

        return media;
    }

    public List<File> getUploadMediaList(Call call, List<UploadType> types) {
        String filePath = call.getFilePath();
        List<File> mediaList = new ArrayList<>();
        // Unlike getUploadMedia, AUDIO adds audio files for any media type, next to the original
        // video when VIDEO is also requested.
        if (call.getMediaType() == RecordType.Video && types.contains(UploadType.VIDEO)) {
            mediaList.add(new File(filePath));
        }
        if (types.contains(UploadType.AUDIO)) {
            for (String extension : AUDIO_EXTENSIONS_LIST) {
                mediaList.add(new File(FileHelper.changeExtension(filePath, extension)));
            }
        }
        return mediaList;
    }

    public File getUploadSubtitles(Call call, List<UploadType> types) {
        if (types.contains(UploadType.SUBTITLES) && call.getSubtitles() != null) {
            return call.getSubtitles();
        }
        return null;
    }

    public String getUploadTranscription(Call call, List<UploadType> types) {
        if(types.contains(UploadType.TRANSCRIPTION) && call.getTranscription() != null) {
            return call.getTranscription();
        }
        return null;
    }

    public List<File> getUploadSnapshots(Call call, List<UploadType> types) {
        if (types.contains(UploadType.SNAPSHOT)) {
            // The call's own snapshots win; CallService is asked only when that list is empty.
            if (!call.getSnapshots().isEmpty()) {
                return call.getSnapshots();
            } else {
                return callService.getSnapshots(call);
            }
        }
        return new ArrayList<>();
    }

    public boolean isEmptyUpload(Call call, List<UploadType> types) {
        File media = getUploadMedia(call, types);
        // True only when every part is absent: no existing media file, blank text, no snapshots,
        // subtitles or transcription.
        return (media == null || !media.exists())
                && StringUtils.isBlank(getUploadText(call, types))
                && getUploadSnapshots(call, types).isEmpty()
                && getUploadSubtitles(call, types) == null
                && getUploadTranscription(call, types) == null;
    }

    public boolean hasUpload(Call call, UploadType type) {
        // Checks one type on its own; for TEXT only the note counts, never the title.
        return !isEmptyUpload(call, Collections.singletonList(type));
    }

    public boolean hasUpload(List<Call> calls, UploadType type) {
        // Stops at the first call that has the type; an empty list gives false.
        return calls.stream().anyMatch(call -> hasUpload(call, type));
    }
}
