package com.ralrino.media.editor.tool;

public interface ModifyAudioAction {
}
