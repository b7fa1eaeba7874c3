/*
 * Downloads answer images in the background, storing each under the file name ImageCache assigns.
 * The constructor builds the work list from ImageCache.checkCacheStatus. onPreExecute takes a
 * partial wake lock and may show a progress dialog, and doInBackground fetches each image with a
 * conditional request built from its stored ETag, following redirects. onProgressUpdate advances
 * the dialog, and onPostExecute releases the lock, dismisses the dialog and shows a toast on
 * failure. AsyncTask runs these callbacks in that order, so the lock and dialog stay held across
 * them.
 */
package com.jalvaro.harvestexcellence.image;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.model.Answer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The Integer result sums up the run: 0 when every image was unchanged, 1 when unchanged and
 * downloaded images are mixed, 2 when every image was downloaded, -1 on partial failure and -2
 * when all failed.
 */
public class ImageDownloader extends AsyncTask<Void, Integer, Integer> {

    private static final int BUFFER_SIZE = 4096;
    /**
     * Caps how many 301 or 302 replies are followed for one image.
     */
    private static final int REDIRECT_MAX = 4;

    private ProgressDialog progressDialog = null;
    private PowerManager.WakeLock wakeLock = null;

    private HarvestActivity context;
    private String folderPath;
    private List<Answer> answers;
    /**
     * A progress dialog is shown only in VERBOSE mode.
     */
    private final HarvestActivity.Mode progressMode;

    /**
     * Constructing the task already checks the cache and creates its folder. If the cache is
     * complete and update is false, the list is emptied and the task only takes and releases the
     * wake lock. Otherwise every answer with an image URL is requested, not only the missing ones;
     * stored ETags let the server answer 304 for images that have not changed.
     */
    public ImageDownloader(final HarvestActivity context, boolean update, final HarvestActivity.Mode progressMode) {
        this.progressMode = progressMode;
        this.context = context;
        this.folderPath = ImageCache.getCacheFolderPath(context, true);
        this.answers = new ArrayList<>();

        boolean cacheStatusOk = ImageCache.checkCacheStatus(context, this.answers);

        if (cacheStatusOk && !update) {
            this.answers.clear();
            Log.i("HARVEST",
                    String.format("ImageDownloader: ho già in cache tutte le immagini, e non è richiesto aggiornarle",
                            this.answers.size()));
        } else {
            Log.i("HARVEST", String.format("ImageDownloader: da scaricare %d immagini (perché %s)",
                    this.answers.size(),
                    update ? "richiesto da un aggiornamento" : "la cache non è completa"));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        final PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
                .getName());
        // Keeps the CPU running if the screen turns off during downloads; onPostExecute releases
        // it.
        wakeLock.acquire();

        // No dialog is shown for an empty list. Its maximum is the number of images, which the
        // progressRequested count ends at.
        if (answers.size() > 0 && this.progressMode == HarvestActivity.Mode.VERBOSE) {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage(context.getString(R.string.downloading_images));
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setMax(answers.size());
            this.progressDialog.setProgress(0);
            this.progressDialog.show();
        }
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        int progressRequested = 0;
        int progressOk = 0;
        int progressWasCached = 0;

        for (final Answer answer : answers) {
            String eTagNew = null;
            boolean redirect = true;
            int redirectCount = 0;
            String outputFilePath = this.folderPath + "/"
                    + ImageCache.getImgFilename(answer);
            URL url = null;
            // Null when no ETag was stored, in which case the request is unconditional.
            String etag = ImageCache.getImgETag(context, answer);
            HttpURLConnection connection = null;

            Log.v("HARVEST", String.format("  - #%d: %s (ETag %s)", answer.getId(), answer.getImgUrl(), etag));

            // Counted before the request, so images that fail still advance the progress bar.
            progressRequested++;
            InputStream input = null;
            OutputStream output = null;

            try {
                url = new URL(answer.getImgUrl());

                // Each pass opens a fresh connection to the current URL and resends If-None-Match.
                // A 301 or 302 reply switches to the Location header and tries again; any other
                // status ends the loop.
                while (redirect && redirectCount < REDIRECT_MAX) {
                    connection = (HttpURLConnection) url.openConnection();

                    if (!StringUtils.isBlank(etag)) {
                        connection.setRequestProperty("If-None-Match", etag);
                    }

                    connection.connect();

                    final int serverReply = connection.getResponseCode();
                    // Read on every reply, so after redirects it holds the ETag of the last
                    // response.
                    eTagNew = connection.getHeaderField("ETag");

                    if (serverReply == HttpURLConnection.HTTP_MOVED_PERM
                            || serverReply == HttpURLConnection.HTTP_MOVED_TEMP) {

                        final String redirectURL = connection.getHeaderField("Location");
                        Log.d("HARVEST", String.format("  - #%d: server replied with %d (ETag %s) -> %s",
                                answer.getId(), serverReply, eTagNew, redirectURL));
                        connection.disconnect();
                        url = new URL(redirectURL);
                        redirectCount++;
                    } else {
                        Log.d("HARVEST", String.format("  - #%d: server replied with %d (ETag %s)",
                                answer.getId(), serverReply, eTagNew));
                        redirect = false;
                    }
                }

                // A 304 reply means the stored copy matches the server's, so the file is left
                // untouched and counted as both cached and ok.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    ++progressWasCached;
                    ++progressOk;
                } else {
                    input = connection.getInputStream();
                    // Replaces any earlier file for this answer.
                    output = new FileOutputStream(outputFilePath);

                    final byte data[] = new byte[BUFFER_SIZE];
                    int count;

                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    // Saved only after the whole body has been copied. A reply without an ETag
                    // leaves any earlier .etag file as it was.
                    if (!StringUtils.isBlank(eTagNew)) {
                        ImageCache.setImgETag(context, answer, eTagNew);
                    }

                    ++progressOk;
                }
            } catch (final Exception e) {
                // A failure on one image is logged and the loop moves on to the next; that image
                // just doesn't count as ok.
                Harvest.logError(e);
            } finally {
                try {
                    if (output != null)
                        output.close();

                    if (input != null)
                        input.close();
                } catch (final IOException ignored) {

                }

                // Disconnects the last connection used, also when an exception was thrown.
                if (connection != null)
                    connection.disconnect();
            }

            publishProgress(progressRequested);
        }

        if (answers.size() > 0) {
            Log.i("HARVEST", String.format("ImageDownloader: completato (%d/%d richieste ok, %d downloads, %d già in cache)",
                    progressOk, progressRequested, progressOk - progressWasCached, progressWasCached));
        }

        // Worked cases with 3 requested: 3 ok and 3 cached gives 0; 3 ok and 0 cached gives 2; 3
        // ok and 1 cached gives 1; 0 ok gives -2; 2 ok gives -1. An empty list gives 0, since
        // every counter stays 0.
        return (progressRequested == progressOk && progressWasCached == progressRequested ? 0
                : (progressRequested == progressOk && progressWasCached == 0 ? 2
                : (progressRequested == progressOk && progressWasCached < progressRequested ? 1
                : (progressRequested > 0 && progressOk == 0 ? -2
                : (progressRequested > 0 && progressOk < progressRequested ? -1
                : -3)))));
    }

    /**
     * progress[0] is the number of images attempted so far, which is the dialog's position against
     * its maximum.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if (progressDialog != null)
            progressDialog.setProgress(progress[0]);
    }

    /**
     * The lock is nulled after release so it is not released twice, and the dialog is dismissed
     * only while it is still showing.
     */
    @Override
    protected void onPostExecute(final Integer result) {
        super.onPostExecute(result);

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // -1 shows the partial-error message, and -2 or any other negative value shows the general
        // one. Results 0, 1 and 2 show nothing.
        if (result < 0) { // mostra un messaggio d'errore
            if (result == -1)
                Toast.makeText(context, R.string.downloading_images_error_partial,
                        Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, R.string.downloading_images_error,
                        Toast.LENGTH_LONG).show();
        }
    }
}
