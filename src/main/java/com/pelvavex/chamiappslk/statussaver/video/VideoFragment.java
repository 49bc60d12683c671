/*
 * Lists video files from the messaging app's media folders in a two-column grid, with a floating
 * button menu that switches between status, sent, private and received videos. onCreateView binds
 * the views and picks a folder set from the stored app type. onResume and each menu button start a
 * fresh list and, after 200 ms, run one of four AsyncTasks. Each task scans a legacy folder and
 * its counterpart under Android/media on a background thread, through startProcess and
 * prepareVideo, into its own list. Back on the main thread it swaps that list into videoFiles and
 * builds a new VideoAdapter, so onCreateView must have set the static paths before any scan reads
 * them.
 */
package com.pelvavex.chamiappslk.statussaver.video;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvavex.chamiappslk.statussaver.FileSortComparator;
import com.pelvavex.chamiappslk.statussaver.R;
import com.pelvavex.chamiappslk.statussaver.ui.adapter.VideoAdapter;
import com.pelvavex.chamiappslk.statussaver.util.AppTypeStore;
import com.pelvavex.chamiappslk.statussaver.util.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoFragment extends Fragment implements View.OnClickListener{

    /**
     * Paths relative to the external storage root, with no leading separator. Because these fields
     * are static, a value set by one fragment instance stays for later instances. They start as
     * the "APP_TYPE_WA" set, which onCreateView writes again anyway.
     */
    private static String statusDir = "WhatsApp/Media/.Statuses";
    private static String sentDir = "WhatsApp/Media/WhatsApp Video/Sent";
    private static String privateDir = "WhatsApp/Media/WhatsApp Video/Private";
    private static String videoDir = "WhatsApp/Media/WhatsApp Video";

    /**
     * The same four folders under the Android/media tree. Each task checks both the legacy path
     * and this one, and merges what it finds into a single list.
     */
    private static String androidStatusDir = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    private static String androidSentDir = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video/Sent";
    private static String androidPrivateDir = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video/Private";
    private static String androidVideoDir = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video";

    /**
     * Replaced rather than cleared, first by onResume or onClick and then by each task's
     * onPostExecute. The adapter is built over whichever list a task hands over.
     */
    ArrayList<File> videoFiles = new ArrayList<>();
    /**
     * Set in onAttach, which runs before onCreateView. It is used for AppTypeStore, the
     * animations, the adapters and the toasts, and is null until the fragment is attached.
     */
    private Context context;
    private TextView emptyText;
    private ImageView emptyImage;

    private VideoAdapter videoAdapter;
    private RecyclerView recyclerView;
    private AppTypeStore appTypeStore;

    StatusVideoTask statusLoader;
    ProgressBar progressBar;

    //Animation...
    private Animation fabOpenAnim, fabCloseAnim;

    //FloatingActionButtons
    private FloatingActionButton fabMain, fabPrivate, fabSent,fabReceived,fabStatus;

    //Relative layout add name for button...
    private RelativeLayout privateLayout, sentLayout,receivedLayout,statusLayout;

    /**
     * Tracks whether the four sub-buttons and their labels are shown; toggleFabMenu flips it on
     * each call.
     */
    private boolean fabsExpanded = false;

    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Plays the close or open animation on the four sub-buttons and their label layouts, then sets
     * whether those buttons take clicks. Example: from the start (false) one call opens the menu
     * and sets the flag to true, and a second call closes it again.
     */
    private void toggleFabMenu() {
        if (fabsExpanded) {
            fabPrivate.startAnimation(fabCloseAnim);
            fabSent.startAnimation(fabCloseAnim);
            fabReceived.startAnimation(fabCloseAnim);
            fabStatus.startAnimation(fabCloseAnim);

            privateLayout.startAnimation(fabCloseAnim);
            sentLayout.startAnimation(fabCloseAnim);
            receivedLayout.startAnimation(fabCloseAnim);
            statusLayout.startAnimation(fabCloseAnim);

            // Collapsed buttons stop taking clicks, so a category can only be chosen while the
            // menu is open.
            fabPrivate.setClickable(false);
            fabSent.setClickable(false);
            fabReceived.setClickable(false);
            fabStatus.setClickable(false);

            fabsExpanded = false;

        } else {
            fabPrivate.startAnimation(fabOpenAnim);
            fabSent.startAnimation(fabOpenAnim);
            fabReceived.startAnimation(fabOpenAnim);
            fabStatus.startAnimation(fabOpenAnim);

            privateLayout.startAnimation(fabOpenAnim);
            sentLayout.startAnimation(fabOpenAnim);
            receivedLayout.startAnimation(fabOpenAnim);
            statusLayout.startAnimation(fabOpenAnim);

            fabPrivate.setClickable(true);
            fabSent.setClickable(true);
            fabReceived.setClickable(true);
            fabStatus.setClickable(true);

            fabsExpanded = true;
        }
    }

    /**
     * Appends matches to the given list, the calling task's own, and returns that same list, so
     * results from several directories pile up in it. A missing, empty or unreadable directory
     * adds nothing and still returns the list.
     */
    private ArrayList<File> prepareVideo(File directory, ArrayList<File> found) {
        // listFiles is non-recursive, so only files sitting directly in this folder are
        // considered.
        if (directory.exists() && directory.isDirectory()) {
            File[] listDir = directory.listFiles();
            // listFiles returns null if the path is not a directory or an I/O error occurs; in
            // that case the list is returned as it was passed in.
            if (listDir == null) {
                return found;
            }

            // The order comes from FileSortComparator within one folder. A second folder's matches
            // are appended after the first folder's, so the folders are not merged into one sorted
            // order.
            Arrays.sort(listDir, new FileSortComparator());
            if (listDir.length == 0) {
                return found;
            }
            int i = 0;
            for (File videoFile : listDir) {
                // The suffix test is case-sensitive, so "clip.MP4" is skipped. Subfolders such as
                // Sent do not end in these suffixes, so they are not added.
                if ((videoFile.getName().endsWith(".mp4")) || (videoFile.getName().endsWith(".3gp")) || (videoFile.getName().endsWith(".mov"))) {
                    // File.equals compares abstract paths, so the same path found twice is added
                    // only once. The counter i numbers only the files added in this call.
                    if (!found.contains(videoFile)) {
                        i++;
                        Log.e("file name " + i, videoFile.getAbsolutePath());
                        found.add(videoFile);
                    }
                } else {
                    Log.e("Files", "No files");
                }
            }
        }
        return found;
    }

    /**
     * type is not read here; the category tag reaches the grid only through the adapter built in
     * onPostExecute.
     */
    private void startProcess(String filePath, String type, ArrayList<File> found) {
        // Example: the root "/storage/emulated/0" plus filePath "/WhatsApp/Media/.Statuses" gives
        // "/storage/emulated/0/WhatsApp/Media/.Statuses".
        String sdcardDir = Environment.getExternalStorageDirectory().toString();
        File directory = new File(sdcardDir + filePath);
        prepareVideo(directory, found);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        // Needs the context from onAttach, which is why onAttach must come before this call.
        appTypeStore = new AppTypeStore(context);

        recyclerView = view.findViewById(R.id.recyclerview);

        // FAB button
        fabMain = view.findViewById(R.id.fab_main);
        // The button-to-category mapping used by onClick: fab_private_first is Private,
        // fab_main_first is Sent, fab_main_download is Received and fab_main_thired is Status.
        fabPrivate = view.findViewById(R.id.fab_private_first);
        fabSent = view.findViewById(R.id.fab_main_first);
        fabReceived = view.findViewById(R.id.fab_main_download);
        fabStatus = view.findViewById(R.id.fab_main_thired);

        emptyText = view.findViewById(R.id.tvImage);
        emptyImage = view.findViewById(R.id.img_imoji);

        //Relative layout...
        privateLayout = view.findViewById(R.id.relPrivate);
        sentLayout = view.findViewById(R.id.relFirst);
        receivedLayout = view.findViewById(R.id.relSecond);
        statusLayout = view.findViewById(R.id.relThired);

        progressBar = view.findViewById(R.id.progres_main);

        fabOpenAnim = AnimationUtils.loadAnimation(context, R.anim.fab_open);
        fabCloseAnim = AnimationUtils.loadAnimation(context, R.anim.fab_close);
        AnimationUtils.loadAnimation(context,R.anim.rotate_forward);
        AnimationUtils.loadAnimation(context, R.anim.rotate_backward);

        fabMain.setOnClickListener(this);
        fabPrivate.setOnClickListener(this);
        fabSent.setOnClickListener(this);
        fabReceived.setOnClickListener(this);
        fabStatus.setOnClickListener(this);

        // "APP_TYPE_WA" selects the standard folder set and "APP_TYPE_WAB" selects the Business
        // set, under both the legacy and Android/media roots. Any other value leaves the static
        // paths as they are.
        if (appTypeStore.getAppType().equals("APP_TYPE_WA")) {
            //WA...
            statusDir = "WhatsApp/Media/.Statuses";
            sentDir = "WhatsApp/Media/WhatsApp Video/Sent";
            privateDir = "WhatsApp/Media/WhatsApp Video/Private";
            videoDir = "WhatsApp/Media/WhatsApp Video";

            androidStatusDir = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
            androidSentDir = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video/Sent";
            androidPrivateDir = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video/Private";
            androidVideoDir = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video";
        } else {
            if (appTypeStore.getAppType().equals("APP_TYPE_WAB")) {
                statusDir = "WhatsApp Business/Media/.Statuses";
                sentDir = "WhatsApp Business/Media/WhatsApp Video/Sent";
                privateDir = "WhatsApp Business/Media/WhatsApp Video/Private";
                videoDir = "WhatsApp Business/Media/WhatsApp Video";

                androidStatusDir = "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses";
                androidSentDir = "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Video/Sent";
                androidPrivateDir = "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Video/Private";
                androidVideoDir = "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Video";
            } else {
                // The paths stay at whatever was last written to them, which is the standard set
                // unless an earlier instance chose the Business set.
                return view;
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so that onCreateView and the tasks' main-thread callbacks have a context to use.
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("Tag", "ImageFragment.onDestroyView() has been called.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new list is started before the delayed scan; the grid keeps the one it shows until
        // the scan hands over its own.
        videoFiles = new ArrayList<>();

        // The no-argument Handler binds to the looper of the calling thread, here the main thread.
        // The scan therefore starts 200 ms after resume, and each resume always shows statuses,
        // whatever category was chosen before.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Status...
                statusLoader = new StatusVideoTask();
                statusLoader.execute();

            }
        }, 200);
    }

    @Override
    public void onClick(View v) {

        // fab_main only opens or closes the menu. The other four buttons each start the scan for
        // one category.
        switch (v.getId()) {

            case R.id.fab_main:
                toggleFabMenu();
                break;

            // Every list-switching button closes the menu, starts a new videoFiles, and then
            // schedules its scan after 200 ms. Each scan fills its own list, so categories never
            // mix in one list.
            case R.id.fab_main_first:

                // The sub-buttons are clickable only while the menu is open, so this call always
                // closes it.
                toggleFabMenu();
                videoFiles = new ArrayList<>();
                // Sent
                Handler sentHandler = new Handler();
                sentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                         new SentVideoTask().execute();
                    }
                }, 200);
                break;

            case R.id.fab_main_thired:
                toggleFabMenu();

                videoFiles = new ArrayList<>();
                // Status...
                Handler statusHandler = new Handler();
                statusHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        statusLoader = new StatusVideoTask();
                        statusLoader.execute();
                    }
                }, 200);
                break;

            case R.id.fab_private_first:
                toggleFabMenu();

                videoFiles = new ArrayList<>();
                // Private
                Handler privateHandler = new Handler();
                privateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new PrivateVideoTask().execute();
                    }
                }, 200);
                break;

            case R.id.fab_main_download:
                toggleFabMenu();

                videoFiles = new ArrayList<>();
                // Received
                Handler receivedHandler = new Handler();
                receivedHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ReceivedVideoTask().execute();
                    }
                }, 200);
                break;
        }
    }

    /**
     * Scans both Sent folders for the current app type. Its found list is created with the task,
     * so each execute starts empty.
     */
    private class SentVideoTask extends AsyncTask<String, String, String> {

        // Filled by doInBackground alone and handed to videoFiles in onPostExecute.
        private final ArrayList<File> found = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            // The exists check comes before startProcess, and prepareVideo checks again, so a
            // missing folder adds nothing.
            File sentFile = new File(Environment.getExternalStorageDirectory() + File.separator + sentDir);
            if (sentFile.exists()) {
                // Both folders feed the same found list. A file under the legacy path and the
                // Android/media path is kept twice, because their absolute paths differ.
                startProcess(File.separator + sentDir, "THREE", found);
            }

            File androidSentFile = new File(Environment.getExternalStorageDirectory() + File.separator + androidSentDir);
            if (androidSentFile.exists()) {
                startProcess(File.separator + androidSentDir, "THREE", found);
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String unused) {

            // From here on, videoFiles is this task's list, and the adapter built next reads that
            // same list.
            videoFiles = found;
            // set data to recyclerView...
            videoAdapter = new VideoAdapter(videoFiles, context, "THREE");
            // A new layout manager is needed for each adapter swap: a RecyclerView LayoutManager
            // can belong to only one RecyclerView, and one is created per set call here. The grid
            // has two vertical columns.
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_down);
            recyclerView.setLayoutAnimation(controller);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(videoAdapter);

            progressBar.setVisibility(View.GONE);
            ToastHelper.show(context, "WhatsApp Sent Videos..");

            // The empty-state views are only ever shown here. If files were found they keep
            // whatever visibility onPreExecute left them with.
            if (videoFiles.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // This runs on the main thread at the start of a scan. The empty-state views are
            // hidden while the list is still empty and shown again in onPostExecute only if
            // nothing was found.
            if (videoFiles.size() == 0) {
                emptyText.setVisibility(View.INVISIBLE);
                emptyImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Scans the .Statuses folders and is run both from onResume and from the Status button.
     * statusLoader holds the latest instance, but nothing reads it.
     */
    private class StatusVideoTask extends AsyncTask<String, String, String> {

        // Filled by doInBackground alone and handed to videoFiles in onPostExecute.
        private final ArrayList<File> found = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            //WA...
            File statusFile = new File(Environment.getExternalStorageDirectory() + File.separator + statusDir);
            if (statusFile.exists()) {
                startProcess(File.separator + statusDir, "ONE", found);
            }

            File androidStatusFile = new File(Environment.getExternalStorageDirectory() + File.separator + androidStatusDir);
            if (androidStatusFile.exists()) {
                startProcess(File.separator + androidStatusDir, "ONE", found);
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String unused) {

            videoFiles = found;
            // set data to recyclerView...
            videoAdapter = new VideoAdapter(videoFiles, context, "ONE");
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_down);
            recyclerView.setLayoutAnimation(controller);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(videoAdapter);

            progressBar.setVisibility(View.GONE);
            ToastHelper.show(context, "WhatsApp Stories Videos..");

            if (videoFiles.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            if (videoFiles.size() == 0) {
                emptyText.setVisibility(View.INVISIBLE);
                emptyImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Scans the Private subfolders. It differs from SentVideoTask only in its paths and its toast
     * text, and it passes the same "THREE" tag.
     */
    private class PrivateVideoTask extends AsyncTask<String, String, String> {

        // Filled by doInBackground alone and handed to videoFiles in onPostExecute.
        private final ArrayList<File> found = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            File privateFile = new File(Environment.getExternalStorageDirectory() + File.separator + privateDir);
            if (privateFile.exists()) {
                startProcess(File.separator + privateDir, "THREE", found);
            }

            File androidPrivateFile = new File(Environment.getExternalStorageDirectory() + File.separator + androidPrivateDir);
            if (androidPrivateFile.exists()) {
                startProcess(File.separator + androidPrivateDir, "THREE", found);
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String unused) {

            videoFiles = found;
            // set data to recyclerView...
            videoAdapter = new VideoAdapter(videoFiles, context, "THREE");
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_down);
            recyclerView.setLayoutAnimation(controller);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(videoAdapter);

            progressBar.setVisibility(View.GONE);
            ToastHelper.show(context, "WhatsApp Private Videos..");

            if (videoFiles.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            if (videoFiles.size() == 0) {
                emptyText.setVisibility(View.INVISIBLE);
                emptyImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Scans the top-level video folder, whose files are treated as received. The folder's Sent and
     * Private subfolders are not entered, because prepareVideo does not recurse.
     */
    private class ReceivedVideoTask extends AsyncTask<String, String, String> {

        // Filled by doInBackground alone and handed to videoFiles in onPostExecute.
        private final ArrayList<File> found = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            // Only files directly inside "WhatsApp Video" match. Videos inside Sent or Private
            // stay out of this list, so the categories do not overlap.
            File receivedFile = new File(Environment.getExternalStorageDirectory() + File.separator + videoDir);
            if (receivedFile.exists()) {
                startProcess(File.separator + videoDir, "TWO", found);
            }

            File androidReceivedFile = new File(Environment.getExternalStorageDirectory() + File.separator + androidVideoDir);
            if (androidReceivedFile.exists()) {
                startProcess(File.separator + androidVideoDir, "TWO", found);
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String unused) {

            videoFiles = found;
            // set data to recyclerView...
            videoAdapter = new VideoAdapter(videoFiles, context, "TWO");
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_down);
            recyclerView.setLayoutAnimation(controller);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(videoAdapter);

            progressBar.setVisibility(View.GONE);
            ToastHelper.show(context, "WhatsApp Received Videos..");

            if (videoFiles.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress bar stays visible until onPostExecute hides it. If two scans overlap,
            // the first one to finish hides it while the other is still running.
            progressBar.setVisibility(View.VISIBLE);
            if (videoFiles.size() == 0) {
                emptyText.setVisibility(View.INVISIBLE);
                emptyImage.setVisibility(View.INVISIBLE);
            }
        }
    }
}
