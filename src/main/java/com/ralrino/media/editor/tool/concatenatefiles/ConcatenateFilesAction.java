/*
 * Holds an ordered list of media file paths to join into one. A flag, true by default, says
 * whether the executor deletes the sources after a multi-file join command runs. The list is kept
 * by reference, so later changes to it are seen by the executor.
 */
package com.ralrino.media.editor.tool.concatenatefiles;

import com.ralrino.media.editor.tool.UserAction;

import java.util.List;

import javax.annotation.Resource;

@Resource(name = ConcatenateFilesAction.TYPE)
public class ConcatenateFilesAction extends UserAction {
    public static final String TYPE = "CONCATENATE_FILES";
    private List<String> files;

    private boolean deleteSourceFiles = true;

    public ConcatenateFilesAction(List<String> files) {
        this.files = files;
    }


    public boolean isDeleteSourceFiles() {
        return deleteSourceFiles;
    }

    public void setDeleteSourceFiles(boolean deleteSourceFiles) {
        this.deleteSourceFiles = deleteSourceFiles;
    }


    public List<String> getFiles() {
        return files;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public UserAction cloneOperation() {
        return null;
    }
}
