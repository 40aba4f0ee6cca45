package com.ralrino.service.account;

/**
 * A place a call can be shared to. {@link #getName()} completes the permission names of AccessChecker
 * (canShare/canSend/canSave + name); the lower-cased constant is the settings prefix and the message key.
 */
public enum AccountType {

    EMAIL("Email"),
    EVERNOTE("Evernote"),
    DROPBOX("Dropbox"),
    DRIVE("GoogleDrive"),
    FACEBOOK("Facebook"),
    GMAIL("Gmail"),
    ONEDRIVE("OneDrive"),
    YOUTUBE("YouTube");

    private String name;

    private AccountType(String name) { this.name = name; }

    public String getName() {
        return name;
    }
}
