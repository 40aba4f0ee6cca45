/*
 * Names a single file to be repaired in place under the REMOVE_EXCESS_FRAMES type.
 * RemoveExcessFramesExecutor reads only the input path.
 */
package com.ralrino.media.editor.tool.removeexcessframes;

import com.ralrino.media.editor.tool.UserAction;

import org.apache.commons.lang.NotImplementedException;

public class RemoveExcessFramesAction extends UserAction {

    public static final String TYPE = "REMOVE_EXCESS_FRAMES";

    public RemoveExcessFramesAction(String filePath) {
        setInputFilePath(filePath);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public UserAction cloneOperation() throws Exception {
        throw new NotImplementedException();
    }
}
