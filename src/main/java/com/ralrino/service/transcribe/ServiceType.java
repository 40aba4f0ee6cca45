/*
 * Lists the supported speech-to-text engines, each with a display name and a short code. parse
 * matches only the Google short code, ignoring case. Any other string, including empty, maps to
 * WATSON.
 */
package com.ralrino.service.transcribe;

public enum ServiceType {

    WATSON ("Watson IBM", "watson"),
    GOOGLE_SPEECH ("Google Speech", "google_speech")
    ;

    private String name;
    private String shortName;

    public String getName() {
        return name;
    }

    public static ServiceType parse(String shortName) {
        if (shortName.equalsIgnoreCase(ServiceType.GOOGLE_SPEECH.shortName)) {
            return GOOGLE_SPEECH;
        }
            return WATSON;
    }

    ServiceType(String name, String shortName) {
        this.name = name;
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }
}
