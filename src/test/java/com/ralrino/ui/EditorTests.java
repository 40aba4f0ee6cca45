package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.onFx;

import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.Metadata;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A recording in the running program's library for an editor to open, and the editor opened on it the way the library
 * opens it. The user has ticked "do not ask again" on the editors' confirmations and on the video editor's steps.
 */
final class EditorTests {

    private EditorTests() {
    }

    static Call call(RecordType type, String fileName, Consumer<File> record) throws Exception {
        CallService calls = bean(CallService.class);
        // Created first for its folder; the recording is written beside it under the name given.
        Call call = calls.create(type, ConversationType.ZOOM);
        File file = new File(call.getFile().getParentFile(), fileName);
        record.accept(file);
        call.setFilePath(file.getCanonicalPath());
        // The length is stored in whole seconds, truncated from the microseconds read.
        call.setLength(TimeUnit.MICROSECONDS.toSeconds(new Metadata(file.getPath(), null, false).getDuration()));
        calls.saveOrUpdate(call);
        return call;
    }

    static <T extends Controller> T open(Callable<T> window) throws Exception {
        SettingService settings = bean(SettingService.class);
        // Set before the window is made, so no confirmation stops the editor in a test.
        for (String confirmation : new String[]{MediaEditorController.CONFIRM_CUT, EditVideoController.CONFIRM_ADD_AUDIO,
                EditVideoStepsDialogController.CONFIRM}) {
            settings.setSetting(confirmation, true);
        }
        return onFx(() -> {
            T editor = window.call();
            // The stage is shown in the same JavaFX task that made it.
            editor.getStage().show();
            return editor;
        });
    }
}
