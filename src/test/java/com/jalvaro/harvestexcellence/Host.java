package com.jalvaro.harvestexcellence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jalvaro.harvestexcellence.data.DatabaseSync;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import contentservice.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Does the Android host's part under Robolectric: serves the sample content from the stand-in,
 * starts activities from their intents and runs the main looper while background work finishes.
 */
public final class Host {

    private static ContentServer server;

    /** The stand-in of the content service, serving stubs/content (again). */
    public static synchronized ContentServer server() throws IOException {
        File content = new File(System.getProperty("stub.content"));
        if (server == null) {
            server = new ContentServer(Harvest.WS_URL, content);
        }
        server.setContent(content);
        return server;
    }

    /**
     * Serves a copy of the sample content instead: its tree.json changed by edit (null: no tree),
     * and only the named images.
     */
    public static void serve(UnaryOperator<String> edit, String... images) throws IOException {
        File sample = new File(System.getProperty("stub.content"));
        File copy = Files.createTempDirectory("content").toFile();
        new File(copy, "images").mkdir();
        if (edit != null) {
            String tree = new String(Files.readAllBytes(new File(sample, "tree.json").toPath()), StandardCharsets.UTF_8);
            Files.write(new File(copy, "tree.json").toPath(), edit.apply(tree).getBytes(StandardCharsets.UTF_8));
        }
        for (String image : images) {
            Files.copy(new File(sample, "images/" + image).toPath(), new File(copy, "images/" + image).toPath());
        }
        server().setContent(copy);
    }

    /** Syncs the database from the content service as the app does, and returns the result. */
    public static int sync(Context context) throws Exception {
        return new DatabaseSync(context, HarvestActivity.getHarvestSettingsFromContext(context)).execute().get();
    }

    /** Stores a chosen region and language, as region selection does. */
    public static void select(Context context, String region, String languageCode) {
        HarvestActivity.getHarvestSettingsFromContext(context).edit()
                .putString(HarvestActivity.SETTINGS_KEY_SELECTED_REGION_NAME, region)
                .putString(HarvestActivity.SETTINGS_KEY_SELECTED_LANGUAGE_CODE, languageCode).commit();
    }

    /** Starts the activity an intent names and brings it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    /**
     * Starts the screen that host asked a result from, picks row position of its list as the user
     * does, and hands the result back to host.
     */
    public static Activity pick(Activity host, int position) throws Exception {
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity picker = start(request);
        ListView list = picker.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        loop(400);
        return picker;
    }

    /**
     * The hits the Google Analytics library has been asked to deliver, as it logs them (with
     * ShadowLog.setLoggable("GAv4", Log.VERBOSE)); waits until there are at least count of them,
     * and a while longer for any more.
     */
    public static List<String> hits(int count) throws InterruptedException {
        List<String> hits = new ArrayList<>();
        for (int i = 0, settle = 10; i < 300 && settle > 0; i++) {
            loop(20);
            hits.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.startsWith("Hit delivery requested: ")) {
                    hits.add(item.msg);
                }
            }
            if (hits.size() >= count) {
                settle--;
            }
        }
        return hits;
    }

    /** Runs the main looper, with time moving on, until the activity starts another one. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            loop(100);
        }
        throw new AssertionError("no activity was started by " + activity);
    }

    /** Lets background threads run for a while, then runs the main looper with time moving on. */
    public static void loop(long millis) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
