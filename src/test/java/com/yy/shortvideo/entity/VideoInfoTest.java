/*
 * Checks that a cover time survives, unchanged, both a Parcel round trip and a save and lookup
 * through SQLiteManager.
 */
package com.yy.shortvideo.entity;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.yy.shortvideo.model.SQLiteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

    @Test
    public void coverTimeKeepsItsMicrosecondsThroughAParcelAndTheDatabase() {
        VideoInfo info = new VideoInfo();
        info.setVideoLocalPath("/sdcard/DCIM/ShortVideo/Video/YY_1.mp4");
        // 300000 microseconds, that is 0.3 s.
        info.setFrontPageTime(300000);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        assertEquals(300000, VideoInfo.CREATOR.createFromParcel(parcel).getFrontPageTime());

        // The lookup below is keyed by the local path set above.
        SQLiteManager.getInstance().add(info);
        assertEquals(300000, SQLiteManager.getInstance().findByLocalPath(info.getVideoLocalPath()).getFrontPageTime());
    }
}
