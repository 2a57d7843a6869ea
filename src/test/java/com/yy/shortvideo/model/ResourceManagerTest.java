/*
 * Checks that ResourceManager loads music, stickers, filters and templates from the app's assets
 * and hands the filters to FilterManager in id order. loadedResources waits for the singleton's
 * load to be done, running the main looper between tries because the load finishes there. It is
 * public and static so other tests can reuse it.
 */
package com.yy.shortvideo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.shortvideo.entity.Sticker;
import com.yy.shortvideo.entity.VideoTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {

    /**
     * The app's resources, loaded. The application's start loads them; when that start was in an
     * earlier test of this sandbox, the load's messages may have gone with that test's main looper,
     * and then they are loaded afresh (only then: two loads would add the filters twice).
     */
    public static ResourceManager loadedResources() throws InterruptedException {
        // Up to 300 tries of 50 ms, about 15 seconds; at try 60, about 3 seconds in, a load still
        // not done is taken as lost and a new singleton is loaded once.
        for (int i = 0; i < 300 && !ResourceManager.getInstance().isInitDone(); i++) {
            if (i == 60) {
                ReflectionHelpers.setStaticField(ResourceManager.class, "mInstance", null);
                ResourceManager.getInstance().initOnlyOnce(RuntimeEnvironment.getApplication());
            }
            Thread.sleep(50);
            // The load's messages are queued on the main looper, so they must be run by hand here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ResourceManager.getInstance().isInitDone());
        return ResourceManager.getInstance();
    }

    @Test
    public void loadsMusicStickersFiltersAndTemplatesFromTheAssetsAndFiltersInIdOrder() throws Exception {
        ResourceManager resources = loadedResources();

        String track = "music/1/1001/track.mp3";
        // The music map is keyed by category name, and the first track of this category points
        // into the music assets.
        assertEquals(track, resources.getMusicInfo().get("推荐").get(0).getUrl());
        assertEquals(Arrays.asList(2001), resources.getStickerCategoryList().get(0).getStickerIds());
        Sticker sticker = resources.getSticker(2001);
        assertEquals("sticker/1/2001", sticker.getPath());
        assertEquals(96, sticker.getWidth());
        assertEquals(240, sticker.getX());

        VideoTemplate template = resources.getStyleTemplateList().get(0).getTemplateList().get(0);
        assertEquals(track, template.getMusicPath());
        assertEquals(1002, template.getFilterId());
        // The template sticker's x is expected as 20 plus half its 96 width, 68, not the bare
        // offset.
        assertEquals(20 + 96 / 2, template.getStickers().get(0).getX());

        // Filter 1001 carries four curves; 1008 has no curve data.
        assertEquals(4, resources.getFilters().get(1001).getData().size());
        assertNull(resources.getFilters().get(1008).getData());
        FilterManager filters = FilterManager.getInstance();
        assertEquals(8, filters.getFilterCount());
        // Index i selects the filter with id 1000 + i, with index 0 as no filter, which shows the
        // manager kept id order.
        for (int i = 1; i <= 8; i++) {
            filters.setCurrentFilter(i);
            assertEquals(resources.getFilters().get(1000 + i).getName(), filters.getCurrentFilterName());
        }
    }
}
