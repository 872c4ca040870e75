/*
 * Checks under Robolectric that resource ids taken from two other R classes still resolve to
 * resources with the expected entry names. It also checks that the app's own R gives app_name the
 * same number as one of those classes.
 */
package com.velrotra;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    /** The two given R classes keep their numbers: each resolves to the linked resource of its name. */
    @Test
    public void givenRNumbersResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("transparent", res.getResourceEntryName(com.galleren.myvideo.downloadmodule.R.color.transparent));
        assertEquals("item_mine_download_video_chapter_editor",
                res.getResourceEntryName(com.galleren.myvideo.downloadmodule.R.layout.item_mine_download_video_chapter_editor));
        assertEquals("controllerplaying", res.getResourceEntryName(com.baidu.bvideoviewsample1.R.layout.controllerplaying));
        assertEquals("videoloadleft2right", res.getResourceEntryName(com.baidu.bvideoviewsample1.R.anim.videoloadleft2right));
        assertEquals("back", res.getResourceEntryName(com.baidu.bvideoviewsample1.R.id.back));
        // getColor returns an ARGB int, so the transparent color must come back as 0, with every
        // channel zero.
        assertEquals(0, res.getColor(com.baidu.bvideoviewsample1.R.color.transparent, null));
        // This compares ids rather than names, so both R classes must assign app_name the same
        // number.
        assertEquals(R.string.app_name, com.galleren.myvideo.downloadmodule.R.string.app_name);
    }
}
