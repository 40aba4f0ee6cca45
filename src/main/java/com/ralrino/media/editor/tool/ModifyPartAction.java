package com.ralrino.media.editor.tool;

public interface ModifyPartAction {
    public Long getStartTime();
    public Long getEndTime();
}
