package com.yy.shortvideo.mediacodec.audio.audiorecoder;

/**
 * Microphone AAC encoding; only a field type so far (TestMediaCodecActivity), nothing calls it.
 */
public class AudioEncodeHelper {
}
