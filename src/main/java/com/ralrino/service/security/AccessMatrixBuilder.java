/*
 * Builds the table that maps each permission key from AccessChecker to the license tiers that may
 * use it. getMatrix returns a new HashMap on every call, and AccessCheckerImpl builds one in its
 * constructor and keeps it. Of the 31 entries, 5 are open to all tiers, 17 to premium and pro, and
 * 9 to pro only. Every entry grants pro, and none grants free without premium, so the tiers are
 * nested.
 */
package com.ralrino.service.security;

import java.util.HashMap;

import static com.ralrino.service.security.AccessChecker.*;

public class AccessMatrixBuilder {

    /**
     * Package-private, so only this package can build the matrix. Adding a permission means adding
     * both the constant and an entry here; without the entry, isGranted throws for that key.
     */
    static HashMap<String, AccessMatrixItem> getMatrix() {
        HashMap<String, AccessMatrixItem> matrix = new HashMap<String, AccessMatrixItem>();
        // Each key is put once here; a repeated put would silently replace the earlier row, since
        // HashMap keeps the last value.
        matrix.put(CAN_RECORD_SKYPE, AccessMatrixItem.createAll());
        matrix.put(CAN_RECORD_HANGOUTS, AccessMatrixItem.createAll());
        matrix.put(CAN_RECORD_FACEBOOK, AccessMatrixItem.createAll());
        matrix.put(CAN_RECORD_VIBER, AccessMatrixItem.createAll());
        matrix.put(CAN_RECORD_SKYPE_FOR_WEB, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_RECORD_FACETIME, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_RECORD_GOTOMEETING, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_RECORD_WEBEX, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_RECORD_GOOGLE_MEET, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_RECORD_ZOOM, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_SAVE_EVERNOTE, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_SAVE_DROPBOX, AccessMatrixItem.createAll());
        matrix.put(CAN_SAVE_FACEBOOK, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_SAVE_ONE_DRIVE, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_SAVE_GOOGLE_DRIVE, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_SAVE_GMAIL, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_SAVE_YOU_TUBE, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_SEND_EMAIL, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_RECORD_IN_HIGH_RESOLUTION, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_SNAP_A_PICTURE, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_EDIT_TEXT, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_PAUSE_RECORDING, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_EDIT_VIDEO, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_EDIT_AUDIO, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_AUTO_TRANSCRIBE, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_INSERT_TRANSCRIPTION_AS_CC, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_MANUAL_TRANSCRIBE, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_EDIT_PHOTOS, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_SELECT_OWN_EDITOR, AccessMatrixItem.createPremiumAndPro());
        matrix.put(CAN_GENERATE_SUBTITLES, AccessMatrixItem.createOnlyPro());
        matrix.put(CAN_ANALYZE_EMOTIONS, AccessMatrixItem.createPremiumAndPro());
        return matrix;
    }
}
