/*
 * Test helpers for command-line media tools: run starts a process and returns its combined output,
 * and probe builds an ffprobe command that prints bare values, one per line.
 */
package com.yy.shortvideo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs Debian's ffmpeg and ffprobe for the media tests: inputs are made at test time, outputs
 * checked with ffprobe.
 */
public class MediaTools {
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin tells the tool that no input will come, so a tool that reads it does not
        // wait.
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is drained before waitFor, because a process blocked on a full pipe would
        // never exit.
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        // A nonzero exit fails the test with the tool's output as the message.
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString().trim();
    }

    /** ffprobe's plain values, e.g. probe(file, "-show_entries", "stream=codec_type"). */
    public static String probe(String file, String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        command.addAll(Arrays.asList(options));
        // This output format makes ffprobe print values without section wrappers or key names,
        // e.g. "video" alone.
        command.addAll(Arrays.asList("-of", "default=noprint_wrappers=1:nokey=1", file));
        return run(command.toArray(new String[0]));
    }
}
