package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MP3;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_NONE;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_UNKNOWN;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;

/**
 * Stands in for Xuggler's ICodec (com.xuggle.xuggler, served by no registry): the FFmpeg codecs and media types the
 * project names. A codec the project does not name reads as CODEC_ID_NONE, which lets a writer take its
 * container's default codec.
 */
public class ICodec {

    public enum ID {
        CODEC_ID_NONE(AV_CODEC_ID_NONE), CODEC_ID_MP3(AV_CODEC_ID_MP3), CODEC_ID_AAC(AV_CODEC_ID_AAC),
        CODEC_ID_MPEG4(AV_CODEC_ID_MPEG4);

        private final int avCodecId;

        ID(int avCodecId) {
            this.avCodecId = avCodecId;
        }

        public int getAvCodecId() {
            return avCodecId;
        }

        static ID of(int avCodecId) {
            for (ID id : values()) {
                if (id.avCodecId == avCodecId) {
                    return id;
                }
            }
            return CODEC_ID_NONE;
        }
    }

    public enum Type {
        CODEC_TYPE_UNKNOWN(AVMEDIA_TYPE_UNKNOWN), CODEC_TYPE_VIDEO(AVMEDIA_TYPE_VIDEO), CODEC_TYPE_AUDIO(AVMEDIA_TYPE_AUDIO);

        private final int avMediaType;

        Type(int avMediaType) {
            this.avMediaType = avMediaType;
        }

        static Type of(int avMediaType) {
            for (Type type : values()) {
                if (type.avMediaType == avMediaType) {
                    return type;
                }
            }
            return CODEC_TYPE_UNKNOWN;
        }
    }

    private final ID id;

    ICodec(ID id) {
        this.id = id;
    }

    public ID getID() {
        return id;
    }
}
