/*
 * Declares media operations on a recording: producing an edited file with deleted parts, user
 * actions and optional messages applied; capturing a frame at a time position, raw or with actions
 * applied; reading metadata; and playing media normally or silently, reporting to a listener until
 * stopped.
 */
package com.ralrino.service;

import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.Part;
import com.ralrino.media.editor.tool.UserActionQueue;
import com.ralrino.media.player.PlayListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface EditorService {
	File edit(File media, File audio, List<Message> messages, Date startDate, boolean isEmbed, List<Part> deletedParts, UserActionQueue userActionQueue, File dest) throws Exception;

	File edit(File media, Date startDate, List<Part> deletedParts, UserActionQueue actions, File dest) throws Exception;

	BufferedImage captureImage(File video, Long currentTime) throws IOException;

	BufferedImage captureImageWithAppliedActions(File video, List<Message> messages, UserActionQueue actionQueue, Date startDate, boolean isEmbed, Long currentTime) throws IOException;

	Metadata getMetadata(File mp4File, boolean throwIfNoVideo) throws IOException;

	void play(File media, File audio, List<Part> deletedParts, UserActionQueue userActionQueue, List<Message> messages, Date startDate, boolean embed, PlayListener listener) throws Exception;

	void readSilent(File media, List<Part> deletedParts, UserActionQueue userActionQueue, Date startDate, PlayListener listener) throws Exception;

	/**
	 * The flag chooses whether the silent player is stopped as well.
	 */
	void stop(boolean stopSilentPlayer);
}
