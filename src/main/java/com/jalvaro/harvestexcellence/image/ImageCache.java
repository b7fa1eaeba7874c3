/*
 * Keeps downloaded answer images as files in one folder on external storage, named by answer id,
 * with each image's HTTP ETag stored beside it in a ".etag" text file. checkCacheStatus reads the
 * selected region's answers from the database, keeps those with an image URL and checks which
 * image files exist. The downloader uses that list and reads and writes ETags through getImgETag
 * and setImgETag. Every path comes from getCacheFolderPath, which creates the folder only when
 * asked, so the readers here pass false and setImgETag passes true.
 */
package com.jalvaro.harvestexcellence.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.Answer;

import info.done.utils.BitmapLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ImageCache {

    private static final String CACHE_FOLDER_NAME = ".harvest/cache";

    /**
     * Returns true only when every answer with a non-blank image URL has its file in the cache.
     * Answers without a URL are ignored, so a region with no answers, or none with URLs, counts as
     * complete. When answersOut is not null, the URL-bearing answers are appended to it whether
     * they are cached or not.
     */
    public static boolean checkCacheStatus(final HarvestActivity context,
                                           List<Answer> answersOut) {
        boolean cacheCompleted = true;
        int count = 0;

        // An unset region name falls back to "", which is passed to the query as it is.
        String selectedRegionName = context.getHarvestSettings().getString(
                HarvestActivity.SETTINGS_KEY_SELECTED_REGION_NAME, "");
        SQLiteDatabase db = new DatabaseOpenHelper(context).getReadableDatabase();
        DatabaseQuery query = new DatabaseQuery(db);
        List<Answer> answers = query.getAnswers(selectedRegionName);
        // The database is closed as soon as the list is read; everything after this works on the
        // in-memory answers.
        db.close();

        final List<Answer> answersNoURL = new ArrayList<Answer>();
        for (final Answer answer : answers) {
            if (StringUtils.isBlank(answer.getImgUrl()))
                answersNoURL.add(answer);
        }

        // Removing after the loop, rather than inside it, avoids changing the list while it is
        // being iterated.
        answers.removeAll(answersNoURL);

        if (answersOut != null) {
            answersOut.addAll(answers);
        }

        // Passing false means a check never creates the folder; a missing folder just makes every
        // file count as missing.
        String cacheFolderPath = ImageCache.getCacheFolderPath(context, false);
        for (final Answer answer : answers) {
            final File file = new File(cacheFolderPath + "/" + ImageCache.getImgFilename(answer.getId()));

            if (!file.exists()) {
                cacheCompleted = false;
                count++;
            }
        }

        // For example, 10 answers of which 2 have no URL and 3 have no file log "8/10" followed by
        // 2 and 3.
        Log.i("HARVEST", String.format(
                "ImageCache: %d/%d foto per le risposte (%d non hanno la URL, %d non sono in cache)",
                answers.size(), answers.size() + answersNoURL.size(),
                answersNoURL.size(), count));

        return cacheCompleted;
    }

    public static Bitmap getImg(final Context context, final Answer answer) {
        return getImg(context, answer.getId());
    }

    /**
     * Returns null when loading throws; the error is logged rather than raised, so callers must
     * handle a null bitmap.
     */
    public static Bitmap getImg(final Context context, final int answerId) {
        Bitmap image = null;

        try {
            String imgPath = ImageCache.getCacheFolderPath(context, false);
            image = BitmapLoader.load(imgPath + "/" + ImageCache.getImgFilename(answerId));
        } catch (Exception e) {
            Harvest.logError(e);
        }

        return image;
    }

    public static String getImgFilename(final Answer answer) {
        return getImgFilename(answer.getId());
    }

    /**
     * Answer id 42 maps to "answer-42.jpg", and its ETag file to "answer-42.jpg.etag".
     */
    public static String getImgFilename(final int answerId) {
        return "answer-" + answerId + ".jpg";
    }

    /**
     * Joins every line of the .etag file with no separator. Returns null when that file does not
     * exist yet or reading it fails.
     */
    public static String getImgETag(final Context context, final Answer answer) {
        String etagId = null;

        final String etagFileName = getCacheFolderPath(context, false) + "/"
                + getImgFilename(answer) + ".etag";
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(etagFileName);
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            fis.close();
            etagId = sb.toString();
        } catch (final FileNotFoundException e) {
            // no ETag stored for this image yet
        } catch (final Exception e) {
            Harvest.logError(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException e) {
                }
            }
        }

        return etagId;
    }

    /**
     * Overwrites the answer's .etag file with the given value, creating the cache folder first if
     * needed. Failures are logged and swallowed.
     */
    public static void setImgETag(final Context context, final Answer answer,
                                  final String etagId) {
        final String etagFileName = getCacheFolderPath(context, true) + "/"
                + getImgFilename(answer) + ".etag";
        OutputStreamWriter oss = null;

        try {
            oss = new OutputStreamWriter(new FileOutputStream(etagFileName));
            oss.write(etagId);
            oss.close();
        } catch (final Exception e) {
            Harvest.logError(e);
        } finally {
            if (oss != null) {
                try {
                    oss.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * The returned path is the external storage root plus CACHE_FOLDER_NAME, whether or not the
     * folder exists.
     */
    public static String getCacheFolderPath(Context context, final boolean createIfNecessary) {
        final String cacheFolderPath = Environment.getExternalStorageDirectory()
                .getPath() + "/" + CACHE_FOLDER_NAME;

        if (createIfNecessary) {
            final File cacheFolder = new File(cacheFolderPath);

            if (!cacheFolder.exists())
                cacheFolder.mkdirs();

            try {
                // An empty .nomedia file tells Android's media scanner to skip this folder, so
                // cached images stay out of gallery apps. A failure here is ignored because the
                // cache works without it.
                new File(cacheFolderPath + "/.nomedia").createNewFile();
            } catch (IOException e) {
            }
        }

        return cacheFolderPath;
    }
}
