/*
 * Static helpers that adjust an android.hardware.Camera's preview size, fixed frame-rate range,
 * focus mode, zoom and flash, plus a process-wide front/back facing selection that starts at
 * front. choosePreviewSize and chooseFixedPreviewFps only modify the passed Parameters, which the
 * caller must apply with Camera.setParameters. chooseFocusMode just returns a mode for the caller
 * to set. changePreviewZoom and changeFlashLight read, modify and apply the camera's parameters
 * themselves.
 */
package com.yy.shortvideo.utils;

import android.hardware.Camera;

import java.util.List;

public class CameraUtil {
    private static final String TAG = "CameraUtil";

    private static final int DEFAULT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Static and unsynchronized, so every caller in the process shares it; toggleCameraFacing
     * flips it between front and back.
     */
    private static int mCurrentCameraFacing = DEFAULT_CAMERA_FACING;

    public static int getCurrentCameraFacing() {
        return mCurrentCameraFacing;
    }

    public static int toggleCameraFacing() {
        if (mCurrentCameraFacing == DEFAULT_CAMERA_FACING) {
            mCurrentCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            mCurrentCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return mCurrentCameraFacing;
    }

    public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();
        if (ppsfv != null) {
            Log.d(TAG, "Camera preferred preview size for video is " +
                    ppsfv.width + "x" + ppsfv.height);
        }

        int foundWidth = -1;
        int foundHeight = -1;
        boolean found = false;
        List<Camera.Size> listSize = parms.getSupportedPreviewSizes();
        for (Camera.Size size : listSize) {
            // An exact match wins immediately; otherwise the last listed size that is at least as
            // large in both dimensions is kept, not the smallest. E.g. asking 640x480 with
            // [1920x1080, 800x600, 320x240] picks 800x600, but with [800x600, 1920x1080] picks
            // 1920x1080.
            if (size.width == width && size.height == height) {
                foundWidth = width;
                foundHeight = height;
                found = true;
                break;
            }

            if (size.width >= width && size.height >= height) {
                foundWidth = size.width;
                foundHeight = size.height;
                found = true;
            }

            Log.v(TAG, ""+size.width+"/"+size.height);
        }

        if (found) {
            parms.setPreviewSize(foundWidth, foundHeight);
            Log.w(TAG, "Set preview size to " + foundWidth + "x" + foundHeight);
        } else if (ppsfv != null) {
            parms.setPreviewSize(ppsfv.width, ppsfv.height);
            Log.w(TAG, "Set preview size to " + ppsfv.width + "x" + ppsfv.height);
        }
    }

    public static void changePreviewZoom(Camera camera, int zoom) {
        Camera.Parameters parms = camera.getParameters();

        int maxZoom = parms.getMaxZoom();
        if (parms.isZoomSupported()) {
            // Clamps into 0..maxZoom, e.g. with maxZoom 30 a request of 45 becomes 30 and -5
            // becomes 0; when zoom is unsupported the parameters are left untouched.
            if (zoom < 0) {
                parms.setZoom(0);
            } else if (zoom > maxZoom) {
                parms.setZoom(maxZoom);
            } else {
                parms.setZoom(zoom);
            }
            camera.setParameters(parms);
        }
    }

    public static void changeFlashLight(Camera camera) {
        Camera.Parameters parms = camera.getParameters();

        String flashMode = parms.getFlashMode();
        // getFlashMode returns null when the camera has no flash, so nothing is changed then.
        if (flashMode != null) {
            // On or torch turns the flash off; any other mode, such as off or auto, turns the
            // torch on, making this a toggle.
            if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON) || flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
                parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }

            camera.setParameters(parms);
        }
    }

    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredFps) {
        List<int[]> listFpsRange = parms.getSupportedPreviewFpsRange();
        if (listFpsRange == null || listFpsRange.size() == 0) {
            Log.e(TAG, "allocate: no fps range found");
            // Returns -1 without touching the parameters when the camera reports no ranges.
            return -1;
        }

        // Supported ranges are in fps scaled by 1000, so 30 fps becomes 30000 for comparison.
        int frameRateInMs = desiredFps * 1000;
        //  Use the first range that contains the desired rate; otherwise keep the first
        //  supported range.
        int[] fpsMinMax = listFpsRange.get(0);      // default
        // The fallback reports the first range's minimum rounded up to whole fps, e.g. a first
        // range of 7500..15000 reports 8.
        int closest = (fpsMinMax[0] + 999) / 1000;
        for (int[] fpsRange : listFpsRange) {
            // The first range containing the target wins, e.g. 30 fps against [15000,15000] and
            // [15000,30000] selects the second and returns 30.
            if (fpsRange[0] <= frameRateInMs && frameRateInMs <= fpsRange[1]) {
                fpsMinMax = fpsRange;
                closest = desiredFps;
                break;
            }
        }

        Log.v(TAG, "allocate: fps set to " + closest + ";"
                + fpsMinMax[0] + "/" + fpsMinMax[1]);
        parms.setPreviewFpsRange(fpsMinMax[0], fpsMinMax[1]);

        return closest;
    }

    public static String chooseFocusMode(Camera.Parameters parms) {
        String focusMode = null;
        List<String> modeList = parms.getSupportedFocusModes();
        // List order decides: the first mode containing continuous-video, auto or infinity is
        // returned, so with ["auto", "continuous-video"] the result is "auto". If none matches,
        // the last listed mode is returned; an empty list gives null.
        for (String mode : modeList) {
            if (mode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                focusMode = mode;
                break;
            }
            if (mode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusMode = mode;
                break;
            }
            if (mode.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                focusMode = mode;
                break;
            }

            focusMode = mode;
        }

        if (focusMode != null) {
            Log.v(TAG, "Selected mode:" + focusMode);
        } else {
            Log.v(TAG, "Not mode to select");
        }

        return focusMode;
    }
}
