package com.jalvaro.harvestexcellence.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.Host;
import com.jalvaro.harvestexcellence.data.model.Answer;
import com.jalvaro.harvestexcellence.ui.RegionSelectionActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    private HarvestActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.server();
        activity = Robolectric.buildActivity(RegionSelectionActivity.class).create().get();
        Host.sync(activity);
        activity.getHarvestSettings().edit().putString(HarvestActivity.SETTINGS_KEY_SELECTED_REGION_NAME, "Europe").commit();
    }

    private int download(boolean update) {
        return new ImageDownloader(activity, update, HarvestActivity.Mode.SILENT).doInBackground();
    }

    private File image(int answerId) {
        return new File(ImageCache.getCacheFolderPath(activity, false), ImageCache.getImgFilename(answerId));
    }

    @Test
    public void statusFollowsWhatTheServerAnswers() throws Exception {
        // Two answers of the region have an image; the third has no URL and is never fetched.
        assertFalse(ImageCache.checkCacheStatus(activity, null));
        assertEquals(2, download(false));
        assertTrue(ImageCache.checkCacheStatus(activity, null));
        assertTrue(image(81).isFile());
        Answer answer81 = new Answer(81, 1, "", "", 0);
        String etag = ImageCache.getImgETag(activity, answer81);
        assertNotNull(etag);

        // A complete cache is left alone unless an update asks for it.
        assertEquals(0, download(false));
        // Unchanged images answer 304 to their ETag and keep their files.
        long modified = image(81).lastModified();
        assertEquals(0, download(true));
        assertEquals(modified, image(81).lastModified());

        // A stale ETag fetches the image again and stores the server's, beside one unchanged.
        ImageCache.setImgETag(activity, answer81, "\"stale\"");
        assertEquals(1, download(true));
        assertEquals(etag, ImageCache.getImgETag(activity, answer81));

        Host.serve(tree -> tree, "answer2.png");
        assertEquals(-1, download(true));
        Host.serve(tree -> tree);
        assertEquals(-2, download(true));
    }
}
