/*
 * Drives a camera preview view under Robolectric and checks the camera it opens and the recordings
 * it makes, reading the render thread's private fields by reflection. The two callbacks share
 * state with the tests: each filtered frame releases a permit, which awaitRenderThread waits for,
 * and the filter's and the recorder's finish calls both bump one counter. A test opens the preview
 * first, then calls the surface and recording methods in the order a user's session would, and
 * ends by stopping the preview so the camera is released.
 */
package com.yy.shortvideo.mediacodec.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.yy.shortvideo.callback.VideoCameraFilterCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.mediacodec.videoencoder.VideoEncodeHelper;
import com.yy.shortvideo.mediacodec.videoencoder.VideoEncodeHelper.EEncoderChoose;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Released once for each filtered frame; awaitRenderThread takes one permit for each wait.
     */
    private final Semaphore redrawn = new Semaphore(0);
    /**
     * Counts finish calls from both callbacks together, so a value of 2 can't say which callback
     * ran; the tests check only the total.
     */
    private final AtomicInteger finished = new AtomicInteger();

    private final VideoCameraFilterCallback filter = new VideoCameraFilterCallback() {
        public void onVideoCameraDataFilterProcess(ByteBuffer buffer, int width, int height) {
            redrawn.release();
        }

        public void onVideoCameraFilterFinished() {
            finished.incrementAndGet();
        }
    };

    private final VideoDecodeFrameCallback recorder = new VideoDecodeFrameCallback() {
        public void preFrameDecoded(OutputSurface outputSurface) {
        }

        public void onFrameDecoded(OutputSurface outputSurface) {
        }

        public void onDecodeFinished() {
            finished.incrementAndGet();
        }
    };

    /** Messages run in order on the render thread: a forced redraw shows the ones before it ran. */
    private void awaitRenderThread(CameraSurfaceView view) throws InterruptedException {
        // If the redraw never reaches the filter, tryAcquire gives up after 10 seconds and the
        // assert fails instead of hanging the test.
        view.forceCameraRedraw();
        assertTrue(redrawn.tryAcquire(10, TimeUnit.SECONDS));
    }

    /** A back-camera view of 480x480 at 25 fps, its preview started and its surface created. */
    private CameraSurfaceView openPreview() {
        CameraSurfaceView view = new CameraSurfaceView(RuntimeEnvironment.getApplication(), 480, 480, 25,
                480, 480, Camera.CameraInfo.CAMERA_FACING_BACK, recorder, filter, null);
        view.startCameraPreview();
        view.surfaceCreated(view.getHolder());
        return view;
    }

    @Test
    public void previewOpensTheCameraAtThePickedSizeAndRecordingOpensAndClosesTheEncoder() throws Exception {
        CameraSurfaceView view = openPreview();
        awaitRenderThread(view);
        // The camera lives inside the render thread, so it is read through two private fields by
        // reflection; renaming either field breaks this lookup.
        Camera camera = ReflectionHelpers.getField(
                ReflectionHelpers.getField(view, "mCameraRenderThread"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Joining width and height into one string makes a failure show both numbers: the view
        // asked for 480x480, but the camera is expected to preview at 640x480.
        assertEquals(640 + "x" + 480, size.width + "x" + size.height);
        int[] fps = new int[2];
        camera.getParameters().getPreviewFpsRange(fps);
        // Camera fps ranges are scaled by 1000, so this is 10 to 30 fps, although the view was
        // given 25.
        assertArrayEquals(new int[]{10000, 30000}, fps);
        assertTrue(shadowOf(camera).isPreviewing());

        // An encoder that fails to start leaves the next start free to record.
        File failed = new File(tmp.getRoot(), "temp0.mp4");
        // The encoder helper is a singleton, so the type is set back to auto before the second
        // start and stays that way for later tests.
        VideoEncodeHelper.getInstance().setEncoderType(EEncoderChoose.EEncoderMediaCodec);
        view.startMovieRecording(failed.getPath());
        // Waiting on the render thread first makes sure the start request was handled before the
        // recording flag is read.
        awaitRenderThread(view);
        assertFalse(view.isCameraRecording());
        VideoEncodeHelper.getInstance().setEncoderType(EEncoderChoose.EEncoderAuto);
        File segment = new File(tmp.getRoot(), "temp1.mp4");
        view.startMovieRecording(segment.getPath());
        awaitRenderThread(view);
        assertTrue(view.isCameraRecording());
        view.stopMovieRecording();
        view.stopCameraPreview();

        assertFalse(view.isCameraRecording());
        assertTrue(segment.exists());
        assertFalse(failed.exists());
        // The failed start must not have written its file or counted a finish, or the total would
        // not be 2.
        assertEquals(2, finished.get());
        // stopCameraPreview must release the camera, which the shadow records.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aRecordingStopsAfterItsSurfaceWentAndThePreviewComesBackOnANewSurfaceAndAfterARestart() throws Exception {
        CameraSurfaceView view = openPreview();
        view.startMovieRecording(new File(tmp.getRoot(), "temp0.mp4").getPath());
        awaitRenderThread(view);
        assertTrue(view.isCameraRecording());

        // The surface goes while recording (the filter is finished), then the recording stops.
        view.surfaceDestroyed(view.getHolder());
        // Stopping after the surface has gone must still end the recording, and the count stays at
        // 2.
        view.stopMovieRecording();
        assertFalse(view.isCameraRecording());
        assertEquals(2, finished.get());

        // The camera previews into the new surface's texture.
        view.surfaceCreated(view.getHolder());
        awaitRenderThread(view);
        Object renderThread = ReflectionHelpers.getField(view, "mCameraRenderThread");
        OutputSurface output = ReflectionHelpers.getField(renderThread, "mOutputSurface");
        // The camera must feed the new surface's texture, not the one that went with the destroyed
        // surface.
        assertSame(output.getSurfaceTexture(), ReflectionHelpers.getField(renderThread, "mCameraTexture"));

        // A preview stopped and started again while the surface lives gets that surface.
        view.stopCameraPreview();
        view.startCameraPreview();
        awaitRenderThread(view);
        Camera camera = ReflectionHelpers.getField(
                ReflectionHelpers.getField(view, "mCameraRenderThread"), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        view.stopCameraPreview();
        // Preview stopped first, then the surface destroyed, so nothing is left running on the
        // render thread.
        view.surfaceDestroyed(view.getHolder());
    }
}
