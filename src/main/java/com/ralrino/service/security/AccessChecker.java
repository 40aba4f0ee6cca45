/*
 * Defines the permission keys and the one query that says whether the current license may use a
 * feature. Each constant's string value, not its name, is the key looked up in the matrix that
 * AccessMatrixBuilder builds. That matrix has an entry for every constant declared here, so
 * isGranted throws only for strings outside this set.
 */
package com.ralrino.service.security;

public interface AccessChecker {

    /**
     * Keys are matched by exact, case-sensitive string equality in a HashMap, so a caller passing
     * "CanRecordSkype" instead of "canRecordSkype" gets UnknownPermissionException.
     */
    String CAN_RECORD_SKYPE = "canRecordSkype";
    String CAN_RECORD_HANGOUTS = "canRecordHangouts";
    String CAN_RECORD_FACEBOOK = "canRecordFacebook";
    String CAN_RECORD_VIBER = "canRecordViber";
    String CAN_RECORD_SKYPE_FOR_WEB = "canRecordSkypeForWeb";
    String CAN_RECORD_FACETIME = "canRecordFaceTime";
    String CAN_RECORD_GOTOMEETING = "canRecordGoToMeeting";
    String CAN_RECORD_WEBEX = "canRecordWebex";
    String CAN_RECORD_GOOGLE_MEET = "canRecordGoogleMeet";
    String CAN_RECORD_ZOOM = "canRecordZoom";
    /**
     * Lookups use this value, which callers and RestrictedElement implementations must pass,
     * whatever the constant is called.
     */
    String CAN_SAVE_EVERNOTE = "canShareEvernote";
    String CAN_SEND_EMAIL = "canSendEmail";
    String CAN_SAVE_DROPBOX = "canSaveDropbox";
    String CAN_SAVE_FACEBOOK = "canSaveFacebook";
    String CAN_SAVE_ONE_DRIVE = "canSaveOneDrive";
    String CAN_SAVE_GOOGLE_DRIVE = "canSaveGoogleDrive";
    String CAN_SAVE_GMAIL = "canSaveGmail";
    String CAN_SAVE_YOU_TUBE = "canSaveYouTube";
    String CAN_RECORD_IN_HIGH_RESOLUTION = "canRecordInHighResolution";
    String CAN_SNAP_A_PICTURE = "canSnapAPicture";
    String CAN_EDIT_TEXT = "canEditText";
    String CAN_PAUSE_RECORDING = "canPauseRecording";
    String CAN_EDIT_VIDEO = "canEditVideo";
    String CAN_EDIT_AUDIO = "canEditAudio";
    String CAN_AUTO_TRANSCRIBE = "canAutoTranscribe";
    String CAN_INSERT_TRANSCRIPTION_AS_CC = "canInsertTranscriptionAsCC";
    String CAN_MANUAL_TRANSCRIBE = "canManualTranscribe";
    String CAN_EDIT_PHOTOS = "canEditPhotos";
    String CAN_SELECT_OWN_EDITOR = "canEditOwnEditor";
    String CAN_GENERATE_SUBTITLES = "canGenerateSubtitles";
    String CAN_ANALYZE_EMOTIONS = "canAnalyzeEmotions";

    /**
     * Check if action for the permission isGranted.
     * @param permission - unique identifier of the permission
     * @return true if isGranted, false otherwise
     * @throws UnknownPermissionException if specified permission does not exists
     */
    boolean isGranted(String permission) throws UnknownPermissionException;
}
