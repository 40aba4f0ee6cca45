package com.ralrino.conversation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The call apps Callnote records. {@link #toString()} gives the id used in permission names ("canRecord" + id),
 * setting keys (lower-cased id) and style classes.
 */
public enum ConversationType {
    ALL("All"),
    SKYPE("Skype"),
    SKYPEFORWEB("SkypeForWeb"),
    HANGOUTS("Hangouts"),
    FACEBOOK("Facebook"),
    VIBER("Viber"),
    FACETIME("FaceTime"),
    GOTOMEETING("GoToMeeting"),
    WEBEX("Webex"),
    GOOGLEMEET("GoogleMeet"),
    ZOOM("Zoom");

    private final String id;

    ConversationType(String id) {
        this.id = id;
    }

    /**
     * The type named by its id or its enum name, in any case; null for an unknown name.
     */
    public static ConversationType get(String name) {
        for (ConversationType type : values()) {
            if (StringUtils.equalsIgnoreCase(type.id, name) || StringUtils.equalsIgnoreCase(type.name(), name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The lower-cased ids, as the style classes that mark a call's source.
     */
    public static List<String> stringValues() {
        return Arrays.stream(values()).map(type -> type.id.toLowerCase()).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return id;
    }
}
