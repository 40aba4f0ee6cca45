/*
 * Applies a queue of timed edit actions to one video file in rounds. Each round takes a batch of
 * actions whose time ranges do not overlap. It splits the file into plain cut pieces and edited
 * pieces, trims excess frames from the pieces, and hands them to a concatenation step that is
 * given the edited file's path. Fragment names come from the edited file's path plus the
 * fragmentNum counter. Rounds repeat until a working copy of the queue is empty. On a failure, the
 * round's known fragment files are deleted and the exception is rethrown.
 */
package com.ralrino.media.editor.tool;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.addimage.AddImageAction;
import com.ralrino.media.editor.tool.addimage.AddImageActionExecutor;
import com.ralrino.media.editor.tool.addstandalonetext.AddStandAloneTextAction;
import com.ralrino.media.editor.tool.addstandalonetext.AddStandAloneTextActionExecutor;
import com.ralrino.media.editor.tool.addtextoverlay.AddTextOverlayAction;
import com.ralrino.media.editor.tool.addtextoverlay.AddTextOverlayActionExecutor;
import com.ralrino.media.editor.tool.concatenatefiles.ConcatenateFilesAction;
import com.ralrino.media.editor.tool.concatenatefiles.ConcatenateFilesActionExecutor;
import com.ralrino.media.editor.tool.cutfile.CutFileAction;
import com.ralrino.media.editor.tool.cutfile.CutFileActionExecutor;
import com.ralrino.media.editor.tool.generateblankvideo.GenerateBlankBlackVideoExecutor;
import com.ralrino.media.editor.tool.inserttext.InsertTextAction;
import com.ralrino.media.editor.tool.inserttext.InsertTextActionExecutor;
import com.ralrino.media.editor.tool.removeexcessframes.RemoveExcessFramesAction;
import com.ralrino.media.editor.tool.removeexcessframes.RemoveExcessFramesExecutor;
import com.ralrino.media.editor.tool.replaceaudio.ReplaceAudioAction;
import com.ralrino.media.editor.tool.replaceaudio.ReplaceAudioActionExecutor;
import com.ralrino.service.FileService;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPacket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserActionPerformer {
    /**
     * Stream index treated as video when collecting key-frame timestamps; packets of every other
     * stream are skipped.
     */
    public static final int VIDEO_INDEX = 0;
    private File editedFile;
    private UserActionQueue userActionQueue;
    private Metadata fileMetadata;
    /**
     * Key-frame timestamps of the video stream in read order, rebuilt from the file at the start
     * of each round.
     */
    private ArrayList<Long> keyFramesTs;
    /**
     * Counter appended to fragment names; it is never reset, so names stay distinct across all
     * rounds of one performer.
     */
    private int fragmentNum = 0;
    private FileService fileService;

    public UserActionPerformer(File editedFile,
                               Metadata fileMetadata,
                               UserActionQueue userActionQueue,
                               FileService fileService
    ) {
        this.editedFile = editedFile;
        this.userActionQueue = userActionQueue;
        this.fileMetadata = fileMetadata;
        this.fileService = fileService;
    }

    /**
     * Every action is first pointed at the edited file. Then a copy of the queue's list is drained
     * batch by batch, so the queue itself keeps its actions.
     */
    public void execute() throws Exception {
        for (UserAction action : userActionQueue.getActions()) {
            action.setInputFilePath(editedFile.getCanonicalPath());
        }

        ArrayList<UserAction> copiedActions = new ArrayList<>(userActionQueue.getActions());
        while (copiedActions.size() > 0) {
            List<String> fragments = new ArrayList<>();
            try {
                // Removes this round's batch from copiedActions, which is what eventually ends the
                // while loop.
                List<UserAction> actionsToPerform = pullNotIntersectActions(copiedActions);
                fillVideoFramesTimestamps();
                fragments = getFragments(actionsToPerform);
                ConcatenateFilesAction operation = new ConcatenateFilesAction(fragments);
                ConcatenateFilesActionExecutor executor = new ConcatenateFilesActionExecutor(operation, editedFile.getCanonicalPath(), fileMetadata);
                executor.execute();
            } catch (Exception e) {
                for (String fragment : fragments) {
                    deleteFile(fragment);
                }
                throw e;
            }
        }
    }

    /**
     * Builds the ordered fragment list for one sorted batch. Gaps between actions are cut from the
     * edited file, and each action gets its own processed fragment. For example, with a duration
     * of 10000 and actions 2000-4000 and 6000-8000, the pieces are cut 0-2000, action one, cut
     * 4000-6000, action two, cut 8000-10000.
     */
    protected List<String> getFragments(List<UserAction> actionsToPerform) throws Exception {
        for (UserAction action : actionsToPerform) {
            action.setStartTime(action.getStartTime());
            action.setEndTime(action.getEndTime());
        }
        Long duration = fileMetadata.getDuration();

        int index = 0;
        List<String> fragments = new ArrayList<>();
        // Drops zero- or negative-length actions from the caller's batch itself, so they produce
        // no fragment.
        actionsToPerform.removeIf(action -> action.getDuration() <= 0);
        // When an image or text action is present, a blank black clip made from the file's
        // metadata becomes the first fragment, ahead of every cut piece.
        if (willBeNeededToConcatenateFragmentsWithDifferentVideoFrameRate(actionsToPerform)) {
            String filePath = generateNewFragmentFilePath();
            GenerateBlankBlackVideoExecutor executor = new GenerateBlankBlackVideoExecutor(filePath, fileMetadata);
            executor.execute();
            fragments.add(filePath);
        }
        for (UserAction action : actionsToPerform) {
            // A leading piece from 0 is cut only when the first action does not begin at 0.
            if (index == 0 && action.getStartTime() > 0) {
                fragments.add(cutFragment(0L, action.getStartTime()));
            }
            fragments.add(cutAndDoOperation(action));
            // A gap piece is cut only when the next action starts strictly later; touching or
            // overlapping neighbours get none.
            boolean nextActionDoesNotGoJustAfterThis = index < actionsToPerform.size() - 1
                    && action.getEndTime() < actionsToPerform.get(index + 1).getStartTime();
            if (nextActionDoesNotGoJustAfterThis) {
                fragments.add(cutFragment(action.getEndTime(), actionsToPerform.get(index + 1).getStartTime()));
            }
            // The tail up to the file's duration is cut only after the last action, and only when
            // that action ends before the duration.
            boolean isLastActionAndItIsNotInTheEnd = index == actionsToPerform.size() - 1
                    && action.getEndTime() < duration;
            if (isLastActionAndItIsNotInTheEnd) {
                fragments.add(cutFragment(action.getEndTime(), duration));
            }
            index++;
        }

        // Every fragment except the first goes through excess-frame removal; when the blank clip
        // was added, it is the one skipped.
        removeExcessFrames(fragments);
        return fragments;
    }

    private void removeExcessFrames(List<String> files) throws Exception {
        int i = 0;
        for (String file : files) {
            if (i != 0) {
                RemoveExcessFramesExecutor executor =
                        new RemoveExcessFramesExecutor(new RemoveExcessFramesAction(file), fileService);
                executor.execute();
            }
            i++;
        }
    }

    /**
     * True as soon as any action is a ModifyPartAction.
     */
    private boolean hasModifyPartActions(ArrayList<UserAction> actions) {
        boolean result = false;
        for (UserAction action : actions) {
            if (action instanceof ModifyPartAction) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Picks one round's batch and removes it from the given list. Non-audio ModifyPartActions are
     * taken greedily in list order when they overlap nothing already chosen; the others are
     * deferred.
     */
    private ArrayList<UserAction> pullNotIntersectActions(ArrayList<UserAction> actions) {
        ArrayList<UserAction> result;
        if (hasModifyPartActions(actions)) {
            result = new ArrayList<>();
            ArrayList<UserAction> audioActions = new ArrayList<>();
            ArrayList<UserAction> remainedNotAudioActions = new ArrayList<>();

            for (UserAction action : actions) {
                if (action instanceof ModifyPartAction) {
                    if (action instanceof ModifyAudioAction) {
                        audioActions.add(action);
                    } else {
                        if (!isIntersectWithList(action, result)) {
                            result.add(action);
                        } else {
                            remainedNotAudioActions.add(action);
                        }
                    }
                }
            }
            // Audio actions join only after the non-audio pass, and only when they overlap neither
            // the chosen batch nor the deferred non-audio actions.
            for (UserAction action : audioActions) {
                if (!isIntersectWithList(action, result) && !isIntersectWithList(action, remainedNotAudioActions)) {
                    result.add(action);
                }
            }
            // Only chosen actions leave the list. Deferred ones, and actions that are not
            // ModifyPartActions, stay for later rounds.
            for (UserAction action : result) {
                actions.remove(action);
            }
        } else {
            result = new ArrayList<>(actions);
            actions.clear();
        }
        // Sorted by start time, because getFragments computes its gaps from neighbouring entries.
        result.sort((o1, o2) -> Long.compare(o1.getStartTime(), o2.getStartTime()));
        return result;
    }

    private boolean isIntersectWithList(UserAction action, ArrayList<UserAction> list) {
        boolean result = false;
        for (UserAction listed : list) {
            if (listed.isIntersectWith(action)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when any action is one of the four image or text types that trigger the blank leading
     * clip.
     */
    private boolean willBeNeededToConcatenateFragmentsWithDifferentVideoFrameRate(List<UserAction> actionsToPerform) {
        boolean result = false;
        for (UserAction action : actionsToPerform) {
            if (action instanceof AddImageAction
                    || action instanceof InsertTextAction
                    || action instanceof AddStandAloneTextAction
                    || action instanceof AddTextOverlayAction) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Cuts start to end of the edited file into a fresh fragment path and returns that path.
     */
    private String cutFragment(Long start, Long end) throws Exception {
        String filePath = generateNewFragmentFilePath();
        CutFileAction action = new CutFileAction(editedFile.getCanonicalPath(), start, end);
        CutFileActionExecutor executor = new CutFileActionExecutor(action, filePath, fileMetadata);
        executor.execute();
        return filePath;
    }

    /**
     * For the edited file /v/clip.mp4 with fragmentNum 3, this returns /v/clip3.mp4 and moves the
     * counter to 4.
     */
    private String generateNewFragmentFilePath() throws Exception {
        String filePath = getTemplatePath() + fragmentNum + ".mp4";
        fragmentNum++;
        return filePath;
    }

    private String cutAndDoOperation(UserAction action) throws Exception {
        String filePath = generateNewFragmentFilePath();
        doOperation(action, filePath);
        return filePath;
    }

    /**
     * Only five action types have executors here; any other type throws, which stops the round.
     */
    private void doOperation(UserAction action, String filePath) throws Exception {
        MediaActionExecutor executor;
        if (action instanceof ReplaceAudioAction) {
            executor = new ReplaceAudioActionExecutor(action, filePath, fileMetadata);
        } else if (action instanceof AddImageAction) {
            executor = new AddImageActionExecutor(action, filePath, fileMetadata);
        } else if (action instanceof InsertTextAction) {
            executor = new InsertTextActionExecutor(action, filePath, fileMetadata);
        } else if (action instanceof AddTextOverlayAction) {
            executor = new AddTextOverlayActionExecutor(action, filePath, fileMetadata, fileService);
        } else if (action instanceof AddStandAloneTextAction) {
            executor = new AddStandAloneTextActionExecutor(action, filePath, fileMetadata);
        } else {
            throw new Exception("Wrong action type executor");
        }
        executor.execute();
    }

    /**
     * matches() needs the whole path to end in .mp4; /v/clip.mp4 yields /v/clip. Any other path
     * yields an empty prefix, so fragment names have no directory part.
     */
    private String getTemplatePath() throws IOException {

        Pattern p = Pattern.compile("^(.+?)\\.mp4");
        String sourcePath = editedFile.getCanonicalPath();
        Matcher m = p.matcher(sourcePath);
        if (m.matches()) {
            return m.group(1);
        }
        return "";
    }

    private void fillVideoFramesTimestamps() throws IOException {
        keyFramesTs = new ArrayList<>();
        IContainer input = IContainer.make();
        input.open(editedFile.getCanonicalPath(), IContainer.Type.READ, null);
        IPacket pkt = IPacket.make();
        while (input.readNextPacket(pkt) >= 0) {
            int streamIndex = pkt.getStreamIndex();
            if (streamIndex == VIDEO_INDEX) {
                // Scales the packet timestamp by one million over the time-base denominator; the
                // numerator is not used.
                Long tsStart = (pkt.getTimeStamp() * 1000 * 1000) / pkt.getTimeBase().getDenominator();
                if (pkt.isKeyPacket()) {
                    keyFramesTs.add(tsStart);
                }
            }
        }
        input.close();
    }

    /**
     * Returns the first stored key frame at or after ts. For example, with key frames 0, 2000 and
     * 4000, a ts of 2500 gives 4000. When none qualifies and ts is not 0, it returns the file's
     * duration.
     */
    private Long getNearestKeyframe(Long ts) {
        Long result = 0L;
        for (Long keyFrame : keyFramesTs) {
            if (ts <= keyFrame) {
                result = keyFrame;
                break;
            }
        }
        if (result == 0 && !ts.equals(0L)) {
            result = fileMetadata.getDuration();
        }
        return result;
    }

    /**
     * The boolean result of delete is ignored, so a missing file passes silently.
     */
    protected void deleteFile(String filePath) {
        File file = new File(filePath);
        file.delete();
    }
}
