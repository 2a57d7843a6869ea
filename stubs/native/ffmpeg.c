/*
 * Stand-in for the app's native library "ffmpeg" (the natives of com.yy.shortvideo.ffmpeg.FFMpeg).
 * Each native hands on to Debian's `ffmpeg` command; 0 means success. The encoder reads the
 * current GL framebuffer through android.opengl.GLES20.glReadPixels, as the device library does,
 * and pipes each frame as raw RGBA to one ffmpeg process.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/wait.h>

extern char **environ;

static pid_t enc_pid = -1;
static int enc_fd = -1, enc_w, enc_h;

static int spawn(char **argv, int in_fd, pid_t *pid) {
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    if (in_fd >= 0) posix_spawn_file_actions_adddup2(&fa, in_fd, 0);
    int r = posix_spawnp(pid, "ffmpeg", &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    return r;
}

static int wait_for(pid_t pid) {
    int st;
    if (waitpid(pid, &st, 0) < 0) return -1;
    return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
}

static int run(char **argv) {
    pid_t pid;
    return spawn(argv, -1, &pid) ? -1 : wait_for(pid);
}

#define STR(s) (*env)->GetStringUTFChars(env, s, NULL)
#define FREE(s, c) (*env)->ReleaseStringUTFChars(env, s, c)

JNIEXPORT jint JNICALL Java_com_yy_shortvideo_ffmpeg_FFMpeg_ffmpegMuxAV(JNIEnv *env, jclass cls,
        jstring video, jstring audio, jstring out) {
    const char *v = STR(video), *a = STR(audio), *o = STR(out);
    char *argv[] = {"ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", (char *) v, "-i", (char *) a,
                    "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", (char *) o, NULL};
    int r = run(argv);
    FREE(video, v); FREE(audio, a); FREE(out, o);
    return r;
}

/* Called as (first input, second input, output, isVideo 1/0). */
JNIEXPORT jint JNICALL Java_com_yy_shortvideo_ffmpeg_FFMpeg_ffmpegConcatAV(JNIEnv *env, jclass cls,
        jstring first, jstring second, jstring out, jint is_video) {
    const char *f = STR(first), *s = STR(second), *o = STR(out);
    char input[8192], list[4096];
    int r = -1;
    /* The concat demuxer skips an input it can't open and still succeeds: that is a failure here. */
    if (access(f, R_OK) || access(s, R_OK)) {
    } else if (is_video) {
        snprintf(list, sizeof list, "%s.txt", o);
        FILE *fp = fopen(list, "w");
        if (fp) {
            fprintf(fp, "file '%s'\nfile '%s'\n", f, s);
            fclose(fp);
            char *argv[] = {"ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "concat", "-safe", "0",
                            "-i", list, "-c", "copy", (char *) o, NULL};
            r = run(argv);
            unlink(list);
        }
    } else {
        snprintf(input, sizeof input, "concat:%s|%s", f, s);
        char *argv[] = {"ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", input, "-c", "copy",
                        "-f", "adts", (char *) o, NULL};
        r = run(argv);
    }
    FREE(first, f); FREE(second, s); FREE(out, o);
    return r;
}

JNIEXPORT void JNICALL Java_com_yy_shortvideo_ffmpeg_FFMpeg_ffmpegEncodeClose(JNIEnv *env, jclass cls) {
    if (enc_fd >= 0) close(enc_fd);
    if (enc_pid > 0) wait_for(enc_pid);
    enc_fd = -1;
    enc_pid = -1;
}

/* Called as (file, width, height, bit rate, frame rate, codec id: 13 = MPEG-4, 28 = H.264). */
JNIEXPORT jint JNICALL Java_com_yy_shortvideo_ffmpeg_FFMpeg_ffmpegEncodeInit(JNIEnv *env, jclass cls,
        jstring file, jint w, jint h, jint bitrate, jint fps, jint codec_id) {
    const char *codec = codec_id == 13 ? "mpeg4" : codec_id == 28 ? "libx264" : NULL;
    int fds[2];
    if (!codec || pipe2(fds, O_CLOEXEC)) return -1;
    Java_com_yy_shortvideo_ffmpeg_FFMpeg_ffmpegEncodeClose(env, cls);
    char size[32], rate[16], br[16];
    snprintf(size, sizeof size, "%dx%d", w, h);
    snprintf(rate, sizeof rate, "%d", fps);
    snprintf(br, sizeof br, "%d", bitrate);
    const char *f = STR(file);
    char *argv[] = {"ffmpeg", "-y", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "rgba",
                    "-video_size", size, "-framerate", rate, "-i", "pipe:0", "-c:v", (char *) codec,
                    "-b:v", br, "-pix_fmt", "yuv420p", (char *) f, NULL};
    int r = spawn(argv, fds[0], &enc_pid);
    FREE(file, f);
    close(fds[0]);
    if (r) {
        close(fds[1]);
        enc_pid = -1;
        return -1;
    }
    enc_fd = fds[1];
    enc_w = w;
    enc_h = h;
    return 0;
}

/* Called as (end of stream 1/0, 0, null, 0): a frame is the current framebuffer's pixels. */
JNIEXPORT jint JNICALL Java_com_yy_shortvideo_ffmpeg_FFMpeg_ffmpegEncodeAFrame(JNIEnv *env, jclass cls,
        jint eos, jint read_pos, jbyteArray buffer, jint pts) {
    if (eos) return 0;
    if (enc_fd < 0) return -1;
    size_t len = (size_t) enc_w * enc_h * 4, done = 0;
    char *pixels = calloc(1, len);
    jobject buf = (*env)->NewDirectByteBuffer(env, pixels, (jlong) len);
    jclass gles = (*env)->FindClass(env, "android/opengl/GLES20");
    jmethodID read = gles ? (*env)->GetStaticMethodID(env, gles, "glReadPixels",
                                                       "(IIIIIILjava/nio/Buffer;)V") : NULL;
    if (read) (*env)->CallStaticVoidMethod(env, gles, read, 0, 0, enc_w, enc_h, 0x1908, 0x1401, buf);
    (*env)->ExceptionClear(env);
    while (done < len) {
        ssize_t n = write(enc_fd, pixels + done, len - done);
        if (n <= 0) break;
        done += n;
    }
    free(pixels);
    return done == len ? 0 : -1;
}
