/*
 * Declares the operations on recorded calls: paged, filtered and full queries against stored call
 * rows, saving, deleting and existence checks, lookup of the files that belong to a call on disk
 * (media, substitute copies, snapshots, transcription, log, split audio), and creation of a new
 * call with its record path.
 */
package com.ralrino.service;

import com.j256.ormlite.dao.Dao;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.Page;
import com.ralrino.dao.RecordType;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface CallService {
	/**
	 * Separator between a record's base name and its numeric copy suffix, so a copy of 'Call
	 * A.mp4' is named 'Call A_1.mp4'.
	 */
	String SUBSTITUTE_SEPARATOR = "_";

	List<Call> getCalls(Page page) throws SQLException;

	Call getCall(String fileName) throws SQLException;

	Call getCallById(String id) throws SQLException;

	List<Call> getAllCalls() throws SQLException;

	long count(Page page) throws SQLException;

	Dao.CreateOrUpdateStatus saveOrUpdate(Call call) throws SQLException;

	boolean exists(Call call);

	boolean delete(Call call) throws SQLException;

	boolean delete(List<Call> calls) throws SQLException;

	List<File> getRecords(Call call);

	Map<File, File> getSubstituteRecords(Call call, File substituteLeadRecord);

	File getSubstituteFile(File file);

	File getSnapDirectory(Call call);

	List<File> getSnapshots(Call call);

	File getTranscriptionFile(Call call);

	boolean deleteTranscriptionFile(Call call);

	File getLog(Call call);

	File getAudio(Call call);

	File getAuthorAudio(Call call);

	File getParticipantsAudio(Call call);

	Call create(RecordType recordType, ConversationType conversationType) throws IOException;
}
