/*
 * Joins the action's files into the output path. With two or more files it writes a list file and
 * runs ffmpeg's concat demuxer with stream copy, so the inputs must share codecs. With one file it
 * simply moves that file onto the output. Either way the output must exist at the end or the final
 * check fails.
 */
package com.ralrino.media.editor.tool.concatenatefiles;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.MediaActionExecutor;
import com.ralrino.media.editor.tool.UserAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.annotation.Resource;

@Resource(name = ConcatenateFilesAction.TYPE)
public class ConcatenateFilesActionExecutor extends MediaActionExecutor {
    public ConcatenateFilesActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata) {
        super(action,outputFilePath,requestedMetadata);
    }

    @Override
    public void execute() throws Exception {
        ConcatenateFilesAction concatenateAction = (ConcatenateFilesAction) action;
        // A single file needs no joining; an empty list reaches get(0) below and throws.
        if (concatenateAction.getFiles().size() > 1) {
            String inputTXTFilePath = generateTXTFile(concatenateAction,this.outputFilePath);
            // The -safe 0 option lets the list hold absolute or otherwise unrestricted paths, and
            // -c copy joins streams without re-encoding.
            String commandText = getFFMPEGPath()
                    + " -y -f concat -safe 0 "
                    + "-i \"" + inputTXTFilePath + "\" "
                    + "-c copy -loglevel quiet \"" + this.outputFilePath+"\"";
            executeCommand(commandText);
            // Sources are deleted only after the command returns, and the list file is removed
            // regardless of the flag.
            if (concatenateAction.isDeleteSourceFiles()){
                concatenateAction.getFiles().forEach(this::deleteFile);
            }
            deleteFile(inputTXTFilePath);
        } else {
            if (isFileExist(this.outputFilePath)){
                deleteFile(this.outputFilePath);
                // A one second pause follows the delete before the rename reuses the same path.
                Thread.sleep(1000);
            }
            renameFile(concatenateAction.getFiles().get(0), this.outputFilePath);
        }
        checkIfFileExist(this.outputFilePath);
    }

    private String generateTXTFile(ConcatenateFilesAction action,String outputFilePath) throws FileNotFoundException, UnsupportedEncodingException {
        // The list file sits beside the output with its extension swapped, e.g. /work/out.mp4
        // becomes /work/out.txt. Each line is file 'path' in list order, which sets the join
        // order.
        String filePath = outputFilePath.replace(".mp4",".txt");
        filePath = filePath.replace(".mp3",".txt");
        PrintWriter writer = new PrintWriter(filePath, "UTF-8");
        for (String part: action.getFiles()) {
            writer.println("file '"+ part+"'");
        }
        writer.close();
        return filePath;
    }

    protected boolean isFileExist(String filePath){
        File f = new File(filePath);
        // A directory at the path counts as absent.
        return (f.exists() && !f.isDirectory());
    }
}
