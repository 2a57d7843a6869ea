/*
 * Process-wide registry of the sticker views shown on the preview, kept in insertion order and
 * found by view id. Callers add views, look them up, and apply selection, lock and visibility to
 * all of them at once; removeStickerView and release also call each view's release. It also
 * converts screen coordinates to video pixels with one ratio set from the screen width.
 */
package com.yy.shortvideo.model;

import android.view.View;

import com.yy.shortvideo.view.StickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the sticker views on the preview, in the order they were added, and the
 * ratio between screen pixels and the 480 px wide video.
 */
public class StickerManager {

    /**
     * Only the width is measured, and mapToVideoY reuses the same ratio, so both axes share one
     * scale.
     */
    private static final int VIDEO_WIDTH = 480;

    private static StickerManager mInstance = null;

    private final List<StickerView> mStickerViews = new ArrayList<StickerView>();

    // video pixels per screen pixel; 1 until setScreenSize
    private double mScreenToVideoRatio = 1;

    public static synchronized StickerManager getInstance() {
        if (mInstance == null) {
            mInstance = new StickerManager();
        }
        return mInstance;
    }

    private StickerManager() {
    }

    /**
     * The preview is as wide as the screen, so a 1080 px screen gives 480 / 1080.
     */
    public void setScreenSize(int widthPixels) {
        // A width of 0 or less keeps the previous ratio and avoids dividing by zero.
        if (widthPixels > 0) {
            mScreenToVideoRatio = (double) VIDEO_WIDTH / widthPixels;
        }
    }

    public double getScreenToVideoRatio() {
        return mScreenToVideoRatio;
    }

    public int mapToVideoX(int x) {
        // The cast truncates toward zero: with a 1080 px screen, x = 1000 gives 444.4, so 444.
        return (int) (x * mScreenToVideoRatio);
    }

    public int mapToVideoY(int y) {
        return (int) (y * mScreenToVideoRatio);
    }

    public int getNewStickerId() {
        return View.generateViewId();
    }

    /**
     * Keyed by the view's id, which StickerView sets from getNewStickerId().
     */
    public void addStickerView(StickerView stickerView) {
        // No duplicate check: adding the same view twice lists it twice.
        mStickerViews.add(stickerView);
    }

    public StickerView getStickerView(int id) {
        // Linear search; the first view with a matching id wins, and null comes back when none
        // matches.
        for (StickerView stickerView : mStickerViews) {
            if (stickerView.getId() == id) {
                return stickerView;
            }
        }
        return null;
    }

    public void removeStickerView(int id) {
        StickerView stickerView = getStickerView(id);
        if (stickerView != null) {
            // Taken out of the list before its release, so later loops never reach a released
            // view.
            mStickerViews.remove(stickerView);
            stickerView.release();
        }
    }

    /**
     * The screens name the sticker being touched; nothing reads it, so it is not kept.
     */
    public void setCurrentStickerView(StickerView stickerView) {
    }

    public List<StickerView> getAllStickerViews() {
        // The live list, not a copy: changes made through it change the manager.
        return mStickerViews;
    }

    public void deselectedAllStickerViews() {
        for (StickerView stickerView : mStickerViews) {
            stickerView.deselectSticker();
        }
    }

    public void setLock(boolean isLocked) {
        for (StickerView stickerView : mStickerViews) {
            stickerView.setLock(isLocked);
        }
    }

    public void hideAllStickerView() {
        for (StickerView stickerView : mStickerViews) {
            stickerView.setVisibility(View.INVISIBLE);
        }
    }

    public void showAllStickersView() {
        for (StickerView stickerView : mStickerViews) {
            stickerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callers take the views off their layout first; this releases each one and empties the list.
     */
    public void release() {
        for (StickerView stickerView : mStickerViews) {
            stickerView.release();
        }
        mStickerViews.clear();
    }
}
