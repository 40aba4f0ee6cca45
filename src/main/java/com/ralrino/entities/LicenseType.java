/*
 * Enumerates three license tiers, each carrying a display id, a header logo image path and a
 * JavaFX style string for its background colour. The constructor stores these through the setters,
 * and a static block then indexes every constant by id so parse can map a stored id back to its
 * tier; toString returns the id, so parse(type.toString()) gives back the same constant.
 */
package com.ralrino.entities;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LicenseType {
    REGULAR("Regular", "light/images/header-logo-regular.png","-fx-background-color: #27a98a;"),
    PREMIUM("Premium", "light/images/header-logo-premium.png","-fx-background-color: #333e3a;"),
    PRO("Pro", "light/images/header-logo-pro.png","-fx-background-color: #bca05f;");
    private String id;
    private String imageFileName;
    private String backgroundColor;

    public String getId() {
        return id;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    LicenseType(String id, String imageFileName, String backgroundColor) {
        setId(id);
        setImageFileName(imageFileName);
        setBackgroundColor(backgroundColor);
    }

    private static final Map<String, LicenseType> TYPES = new HashMap<>();

    static {
        // Runs once all constants exist; calling setId later does not re-index, so parse keeps
        // matching the id recorded here.
        for (LicenseType type : EnumSet.allOf(LicenseType.class)) TYPES.put(type.getId(), type);
    }

    /**
     * Exact, case-sensitive lookup: "Pro" gives PRO, while "pro" or null gives null.
     */
    public static LicenseType parse(String id) {
        return TYPES.get(id);
    }

    @Override
    public String toString() {
        return getId();
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
