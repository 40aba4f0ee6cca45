package com.xuggle.xuggler;

/**
 * Stands in for Xuggler's IError (com.xuggle.xuggler, served by no registry): why a media reader stopped, the end of
 * the file or a failure of FFmpeg.
 */
public class IError {

    public enum Type {
        /**
         * Xuggler defines many more error types.
         */
        ERROR_EOF, ERROR_IO
    }

    private final Type type;
    private final String description;

    private IError(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public static IError make(Type type, String description) {
        return new IError(type, description);
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ": " + description;
    }
}
