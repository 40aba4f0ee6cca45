package com.xuggle.ferry;

import org.bytedeco.javacpp.Pointer;

/**
 * Stands in for Xuggler's JNIMemoryManager (com.xuggle.ferry, served by no registry). Native memory belongs to
 * JavaCPP here (the bytedeco FFmpeg bindings): its model is reported with the limits JavaCPP runs under.
 */
public class JNIMemoryManager {

    public static String getMemoryModel() {
        return "JavaCPP native memory, at most " + Pointer.maxBytes() + " bytes, " + Pointer.totalBytes() + " in use";
    }
}
