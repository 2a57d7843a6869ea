package com.yy.shortvideo.mediacodec.audio.audiorecoder;

/**
 * Microphone capture; only a field type so far (TestMediaCodecActivity), nothing calls it.
 */
public class AudioDataCollector {
}
