/*
 * Robolectric tests for VideoFragment, driven through MainActivity. Each test creates files under
 * emulated external storage with set modification times, starts the activity, and runs each scan
 * step by step. Scans run as AsyncTasks routed to a paused executor. A test can therefore check
 * state after a scan starts on the main thread but before its background work, and can queue two
 * scans before either finishes. Assertions compare the fragment's file list, the grid's item count
 * and the latest toast.
 */
package com.pelvavex.chamiappslk.statussaver.video;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvavex.chamiappslk.statussaver.MainActivity;
import com.pelvavex.chamiappslk.statussaver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {

    /**
     * The two media roots under external storage, the top-level one and the one under
     * Android/media; the expected lists draw on both.
     */
    private static final String WA = "WhatsApp/Media/";
    private static final String ANDROID_WA = "Android/media/com.whatsapp/WhatsApp/Media/";

    /**
     * Holds AsyncTask background work until runAll; it is installed before each test and removed
     * after it.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private MainActivity activity;
    private VideoFragment fragment;

    @Before
    public void pauseTasks() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void resumeTasks() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Makes a file under external storage, modified at the given time. */
    private File video(String path, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so each path must be unique
        // within a test.
        assertTrue(file.createNewFile());
        file.setLastModified(modified);
        return file;
    }

    private void start() {
        // setup drives the activity to resumed, so onCreate has already added the fragment under
        // android.R.id.content.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (VideoFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        runScan();
    }

    /** Runs the delayed post, the task's background work and its onPostExecute. */
    private void runScan() {
        // The 200 ms must cover the fragment's posting delay, or runAll would find no task queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Taps a list button and lets its delayed post hand the task to the paused executor. */
    private void tapListButton(int id) {
        // Opens the button menu before tapping the chosen list button.
        view(R.id.fab_main).performClick();
        view(id).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void pressListButton(int id) {
        tapListButton(id);
        runScan();
    }

    private void assertListed(String toast, File... videos) {
        // Order matters: callers pass the expected files in the fragment's list order.
        assertEquals(Arrays.asList(videos), fragment.videoFiles);
        RecyclerView grid = (RecyclerView) view(R.id.recyclerview);
        assertEquals(videos.length, grid.getAdapter().getItemCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startListsStatusVideosOfBothRoots() throws Exception {
        File older = video(WA + ".Statuses/a.mp4", 1_000_000L);
        File newer = video(WA + ".Statuses/b.3gp", 3_000_000L);
        video(WA + ".Statuses/c.jpg", 4_000_000L);
        video(WA + ".Statuses/d.MP4", 4_000_000L);
        File mov = video(ANDROID_WA + ".Statuses/e.mov", 2_000_000L);
        File newest = video(ANDROID_WA + ".Statuses/f.mp4", 5_000_000L);
        // Width, height and a frame for b.3gp let the shadow retriever return a thumbnail, which
        // is checked on the first grid cell.
        ShadowMediaMetadataRetriever.addMetadata(newer.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(newer.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addFrame(newer.getAbsolutePath(), 0,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        start();

        // Each root is sorted newest first, and the top-level root comes first: b (3,000,000) then
        // a (1,000,000), then f (5,000,000) then e.mov (2,000,000). The list leaves out both c.jpg
        // and d.MP4.
        assertListed("WhatsApp Stories Videos..", newer, older, newest, mov);
        RecyclerView grid = (RecyclerView) view(R.id.recyclerview);
        StaggeredGridLayoutManager layout = (StaggeredGridLayoutManager) grid.getLayoutManager();
        assertEquals(2, layout.getSpanCount());
        assertEquals(StaggeredGridLayoutManager.VERTICAL, layout.getOrientation());
        // Once files are found, the progress indicator is gone and the empty-state text is
        // invisible.
        assertEquals(View.GONE, view(R.id.progres_main).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tvImage).getVisibility());
        // Position 0 holds b.3gp, the only file given a frame, so its cell must have a drawable.
        ImageView first = (ImageView) layout.findViewByPosition(0);
        assertNotNull(first.getDrawable());
    }

    @Test
    public void emptyStateShowsOnlyWhenNothingIsFound() throws Exception {
        // With no files at all, the empty-state text and image stay visible after the first scan.
        start();
        assertEquals(View.VISIBLE, view(R.id.tvImage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.img_imoji).getVisibility());

        // Created after start, so only the next scan can find it.
        File sent = video(WA + "WhatsApp Video/Sent/s.mp4", 1_000_000L);
        tapListButton(R.id.fab_main_first);
        // Hidden on the main thread as the scan starts, before its background work runs.
        assertEquals(View.INVISIBLE, view(R.id.tvImage).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.img_imoji).getVisibility());
        runScan();

        assertListed("WhatsApp Sent Videos..", sent);
        assertEquals(View.INVISIBLE, view(R.id.tvImage).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.img_imoji).getVisibility());
    }

    @Test
    public void mainButtonOpensAndClosesTheListButtons() {
        start();
        int[] buttons = {R.id.fab_private_first, R.id.fab_main_first,
                R.id.fab_main_download, R.id.fab_main_thired};

        view(R.id.fab_main).performClick();
        for (int id : buttons) {
            // Opening the menu makes every list button clickable, and closing it makes each one
            // unclickable again.
            assertTrue(view(id).isClickable());
        }
        view(R.id.fab_main).performClick();
        for (int id : buttons) {
            assertFalse(view(id).isClickable());
        }
    }

    @Test
    public void eachListButtonReplacesTheListWithItsFolders() throws Exception {
        File status = video(WA + ".Statuses/st.mp4", 1_000_000L);
        File sent = video(WA + "WhatsApp Video/Sent/se.mp4", 1_000_000L);
        File sent2 = video(ANDROID_WA + "WhatsApp Video/Sent/se2.mp4", 1_000_000L);
        File hidden = video(WA + "WhatsApp Video/Private/pr.mp4", 1_000_000L);
        File hidden2 = video(ANDROID_WA + "WhatsApp Video/Private/pr2.3gp", 1_000_000L);
        File received = video(WA + "WhatsApp Video/re.mp4", 1_000_000L);
        File received2 = video(ANDROID_WA + "WhatsApp Video/re2.mov", 1_000_000L);
        start();
        assertListed("WhatsApp Stories Videos..", status);

        pressListButton(R.id.fab_main_first);
        // All timestamps are equal here, and the expected order follows the roots: top-level
        // first, then Android/media.
        assertListed("WhatsApp Sent Videos..", sent, sent2);

        pressListButton(R.id.fab_private_first);
        assertListed("WhatsApp Private Videos..", hidden, hidden2);

        pressListButton(R.id.fab_main_download);
        // Only files directly in the video folder: the Sent and Private subfolders inside it are
        // not listed as received.
        assertListed("WhatsApp Received Videos..", received, received2);

        // This button returns the list to status videos.
        pressListButton(R.id.fab_main_thired);
        assertListed("WhatsApp Stories Videos..", status);

        // A second tap while the first scan still waits: the grid keeps what it shows, and
        // the last list holds only its own category.
        tapListButton(R.id.fab_main_first);
        tapListButton(R.id.fab_private_first);
        // Neither queued scan has run yet, so the grid still shows the single status file.
        assertEquals(1, ((RecyclerView) view(R.id.recyclerview)).getAdapter().getItemCount());
        runScan();
        assertListed("WhatsApp Private Videos..", hidden, hidden2);
    }

    @Test
    public void businessEditionReadsItsOwnFolders() throws Exception {
        video(WA + ".Statuses/wa.mp4", 1_000_000L);
        File business = video("WhatsApp Business/Media/.Statuses/wab.mp4", 1_000_000L);
        File business2 = video("Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/wab2.mp4", 1_000_000L);
        // Stored before start so the fragment's first scan already reads the business edition;
        // commit writes it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppTypeStore", Context.MODE_PRIVATE)
                .edit().putString("APP_TYPE", "APP_TYPE_WAB").commit();

        start();

        // wa.mp4 in the messenger's own folder is left out, and the toast text is the same for the
        // business edition.
        assertListed("WhatsApp Stories Videos..", business, business2);
    }
}
