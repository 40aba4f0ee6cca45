/*
 * Implements the editor service by delegating to MediaEditor and VideoPlayer instances. Each edit
 * builds a fresh MediaEditor and runs it to produce the output file, while frame capture reuses
 * one cached editor created on first use. Playback keeps at most one normal and one silent player
 * at a time: starting another of the same kind stops the previous one, and stop halts them
 * together with the cached editor.
 */
package com.ralrino.service;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.MediaEditor;
import com.ralrino.media.editor.Part;
import com.ralrino.media.editor.tool.UserActionQueue;
import com.ralrino.media.player.PlayListener;
import com.ralrino.media.player.VideoPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditorServiceImpl implements EditorService {
	@Autowired
	private LocaleMessageSource messageSource;

	@Autowired
	private FileService fileService;

	/**
	 * Cached for frame capture; set lazily to a VideoPlayer and reused across videos by switching
	 * its media.
	 */
	private MediaEditor editor;
	private VideoPlayer player;
	private VideoPlayer silentPlayer;

	public MediaEditor getEditor() {
		return editor;
	}

	public void setEditor(MediaEditor editor) {
		this.editor = editor;
	}

	public VideoPlayer getPlayer() {
		return player;
	}

	public void setPlayer(VideoPlayer player) {
		this.player = player;
	}

	public VideoPlayer getSilentPlayer() {
		return silentPlayer;
	}

	public void setSilentPlayer(VideoPlayer player) {
		this.silentPlayer = player;
	}

	@Override
	public File edit(File media, File audio, List<Message> messages, Date startDate, boolean isEmbed, List<Part> deletedParts,
	                 UserActionQueue userActionQueue, File dest) throws Exception {
		MediaEditor editor = new MediaEditor(media, audio, deletedParts, userActionQueue, messages, startDate, isEmbed, dest, messageSource);
		editor.setFileService(fileService);
		return editor.startQuick();
	}

	@Override
	public File edit(File media, Date startDate, List<Part> deletedParts, UserActionQueue actions, File dest) throws Exception {
		return edit(media, null, null, startDate, false, deletedParts, actions, dest);
	}

	@Override
	public BufferedImage captureImage(File video, Long currentTime) throws IOException {
		// Only the media is reset here, so the action queue, messages and other settings left by
		// an earlier captureImageWithAppliedActions stay on the shared editor; currentTime must
		// not be null since it is unboxed.
		if (getEditor() == null) {
			setEditor(new VideoPlayer(video, null, null, null, null, null, false, messageSource));
		}
		getEditor().setMedia(video);
		return getEditor().getImage(currentTime.longValue(), false);
	}

	@Override
	public BufferedImage captureImageWithAppliedActions(File video, List<Message> messages, UserActionQueue actionQueue, Date startDate, boolean isEmbed, Long currentTime) throws IOException {
		if (getEditor() == null) {
			setEditor(new VideoPlayer(video, null, null, actionQueue, messages, startDate, isEmbed, messageSource));
		}
		// Every setting is pushed on each call, as the cached editor may have been created for
		// another video or queue.
		getEditor().setMedia(video);
		getEditor().setUserActionQueue(actionQueue);
		getEditor().setMessages(messages);
		getEditor().setEmbed(isEmbed);
		getEditor().setStartDate(startDate);
		return getEditor().getImage(currentTime.longValue());
	}

	@Override
	public Metadata getMetadata(File mp4File, boolean throwIfNoVideo) throws IOException {
		return new Metadata(mp4File, null, messageSource, throwIfNoVideo);
	}

	@Override
	public void play(File media, File audio, List<Part> deletedParts, UserActionQueue userActionQueue, List<Message> messages, Date startDate, boolean embed, PlayListener listener) throws Exception {
		play(media, audio, deletedParts, userActionQueue, messages, startDate, embed, false, listener);
	}

	@Override
	public void readSilent(File media, List<Part> deletedParts, UserActionQueue userActionQueue, Date startDate, PlayListener listener) throws Exception {
		play(media, null, deletedParts, userActionQueue, null, startDate, false, true, listener);
	}

	/**
	 * The new player is built before the old one of the same kind is stopped and replaced, and the
	 * listener is attached before start so it is registered before playback begins. Stopped
	 * players stay referenced until replaced.
	 */
	private void play(File media, File audio, List<Part> deletedParts, UserActionQueue userActionQueue, List<Message> messages, Date startDate, boolean isEmbed, boolean isSilent, PlayListener listener) throws Exception {
		VideoPlayer player = new VideoPlayer(media, audio, deletedParts, userActionQueue, messages, startDate, isEmbed, messageSource);
		if (isSilent) {
			if (getSilentPlayer() != null) {
				getSilentPlayer().stop();
			}
			setSilentPlayer(player);
		} else {
			if (getPlayer() != null) {
				getPlayer().stop();
			}
			setPlayer(player);
		}
		player.setSilent(isSilent);
		player.addListener(listener);
		player.start();
	}

	@Override
	public void stop(boolean stopSilentPlayer) {
		if (stopSilentPlayer && getSilentPlayer() != null) {
			getSilentPlayer().stop();
		}
		if (getPlayer() != null) {
			getPlayer().stop();
		}
		if (getEditor() != null) {
			getEditor().stop();
		}
	}
}
