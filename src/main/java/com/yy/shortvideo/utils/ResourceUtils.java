/*
 * Opens the asset, decodes it into a Drawable and closes the stream through try-with-resources,
 * whether decoding works or not.
 */
package com.yy.shortvideo.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images from the app's assets.
 */
public class ResourceUtils {

    private static final String TAG = "ResourceUtils";

    /**
     * Returns the asset image as a Drawable, or null when it cannot be read.
     */
    public static Drawable loadImageFromAsserts(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            // path also serves as the Drawable's source name. Data that cannot be decoded is not
            // an IOException, so it skips the catch and whatever createFromStream returns is
            // passed back as is.
            return Drawable.createFromStream(in, path);
        } catch (IOException e) {
            Log.e(TAG, "cannot read asset " + path, e);
            return null;
        }
    }
}
