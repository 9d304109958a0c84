/*
 * Runs the app's upload screens end to end against the backend that AppRun starts. setUp signs up
 * with a pad, and each test then drives UploadActivity or UploadActivityV1 by tapping views found
 * by their visible text, waiting with AppRun.idleUntil. Results are checked on the backend's
 * State: finished uploads, their bytes, and the requests it received per path. Files come from
 * seeded random bytes, so their contents repeat on every run and can be compared byte for byte.
 * UploadFileStore is a singleton, so tearDown deletes this pad's rows before it stops the backend.
 */
package com.brivitor.tw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitor.tw.activity.MainActivity;
import com.brivitor.tw.activity.UploadActivity;
import com.brivitor.tw.activity.UploadActivityV1;
import com.brivitor.tw.api.ServerConfig;
import com.brivitor.tw.bean.download.ResumeUploader;
import com.brivitor.tw.bean.download.UpFileBean;
import com.brivitor.tw.bean.download.UploadFileStore;
import com.brivitor.tw.standin.BackendServer;
import com.brivitor.tw.standin.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** J20 upload an app, J21 upload a file (instant, chunked, resumed), J22 upload history. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    private static final String EMAIL = "uploader@example.com";
    private static final String PASSWORD = "secret123";
    /**
     * Each chunk request carries start and finish form fields; the tests expect finish 1 only on
     * the last chunk.
     */
    private static final String CHUNKS = "/osfingerupload/upload/resumeUpload.html";
    /**
     * Receives the file's md5 and sha before any chunk is sent; counting its requests tells
     * whether an upload was attempted at all.
     */
    private static final String SPEED = "/osfingerupload/upload/speedUpload.html";

    private AppRun run;
    private State state;
    private String padCode;
    private Context app;
    /**
     * Set only by openUploadScreen, so tearDown destroys a MainActivity only when a test built
     * one.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws IOException {
        run = AppRun.start();
        state = run.backend.state;
        app = RuntimeEnvironment.getApplication();
        // Every test uses this one pad; the helpers below filter backend records and stored rows
        // by it.
        padCode = run.signUpWithPad(EMAIL, PASSWORD).padCode;
    }

    @After
    public void tearDown() {
        // Skipped when no test opened the main screen, or when that screen is already destroyed.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        // the app's upload store outlives a test (a singleton): no row of this test's pad stays
        for (UpFileBean left : UploadFileStore.getInstance(app).queryByPadCode(padCode)) {
            UploadFileStore.getInstance(app).delete(left);
        }
        run.stop();
    }

    @Test
    public void j20_anInstalledAppUploadsInChunksAndShowsInHistory() throws Exception {
        // 1,300,000 bytes; with 512,000-byte chunks this is 512,000 + 512,000 + 276,000, the three
        // chunk requests asserted below.
        File apk = fileOf(new File(app.getFilesDir(), "app/com.example.notes/base.apk"), 1300000, 20);
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = apk.getPath();
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // Registers the APK with the shadow package manager, so the apps page lists it by its
        // label plus ".apk".
        shadowOf(app.getPackageManager()).installPackage(notes);

        UploadActivity upload = openUploadScreen().get();
        View appsPage = page(upload, 0);
        View row = await(appsPage, "Notes.apk");
        tap(row);
        TextView button = appsPage.findViewById(R.id.btn_upload);
        tap(button);

        State.Upload done = awaitFinished("Notes.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), done.data.toByteArray());
        // An app upload is sent with autoInstall "1", and the history row then reads "Uploaded,
        // installing".
        assertEquals("1", done.autoInstall);
        assertEquals(3, requests(CHUNKS).size());
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast(text(R.string.upload_finish))));

        // The history page's view is taken before its tab is tapped; await then polls it until the
        // row appears.
        View history = page(upload, 2);
        tap(upload.findViewById(R.id.tab_history));
        View historyRow = await(history, "Notes.apk");
        assertNotNull(find(historyRow, "Uploaded, installing"));
        // The backend lists fileSize as the byte count, "1300000" here.
        assertEquals(String.valueOf(apk.length()), listed("Notes.apk").getString("fileSize"));
    }

    @Test
    public void j21_aFileUploadsInChunksThenTheSameFileIsInstant() throws Exception {
        // exactly two chunks of 512,000 bytes
        File report = fileOf(new File(Environment.getExternalStorageDirectory(), "report.bin"), 1024000, 21);
        UploadActivity upload = openUploadScreen().get();
        tap(upload.findViewById(R.id.tab_file));
        View filesPage = page(upload, 1);
        tap(await(filesPage, "report.bin"));
        tap(filesPage.findViewById(R.id.btn_upload));

        State.Upload first = awaitFinished("report.bin");
        assertArrayEquals(Files.readAllBytes(report.toPath()), first.data.toByteArray());
        List<BackendServer.Request> chunks = requests(CHUNKS);
        // The first chunk starts at 0 with finish 0; the second starts at 512,000 with finish 1,
        // which closes the file.
        assertEquals(2, chunks.size());
        assertEquals("0", chunks.get(0).get("finish"));
        assertEquals("512000", chunks.get(1).get("start"));
        assertEquals("1", chunks.get(1).get("finish"));
        // The second upload is started only after the first one's uploading panel has gone.
        assertTrue(AppRun.idleUntil(() -> upload.findViewById(R.id.ll_uploading).getVisibility() == View.GONE));

        tap(await(filesPage, "report.bin"));
        tap(filesPage.findViewById(R.id.btn_upload));
        // Sending the same bytes again finishes a second backend record with no new chunk request,
        // so the chunk count stays at 2.
        assertTrue(AppRun.idleUntil(() -> finished("report.bin").size() == 2));
        assertEquals(2, requests(CHUNKS).size());
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast("Upload complete (the server already had this file)")));
    }

    @Test
    public void j21_anUploadStoppedHalfWayResumesFromItsOffsetOnReopening() throws Exception {
        File video = fileOf(new File(Environment.getExternalStorageDirectory(), "video.bin"), 2400000, 22);
        ActivityController<UploadActivity> screen = openUploadScreen();
        UploadActivity upload = screen.get();
        tap(upload.findViewById(R.id.tab_file));
        View filesPage = page(upload, 1);
        tap(await(filesPage, "video.bin"));
        tap(filesPage.findViewById(R.id.btn_upload));

        // The user leaves the screen once the first chunk is in, then the network goes away.
        assertTrue(AppRun.idleUntil(() -> storedOffset() > 0));
        screen.pause().stop().destroy();
        // The port is kept so the backend can return at the same address the app already uses.
        int port = run.backend.port();
        run.backend.stop();
        // Each round calls AppRun.advance(20) and also sleeps 20 ms of real time, about 600 ms of
        // each in all, so work on other threads runs while the backend is down.
        for (int i = 0; i < 30; i++) {
            AppRun.advance(20);
            Thread.sleep(20);
        }
        // the row stays, at the offset the backend confirmed
        long offset = storedOffset();
        // The saved offset must lie inside the file and must not exceed what the backend holds for
        // the unfinished upload, so resuming skips no bytes.
        assertTrue(offset > 0 && offset < video.length() && offset <= held("video.bin"));

        run.backend.start(port);
        ActivityController<UploadActivity> again = Robolectric.buildActivity(UploadActivity.class,
                new Intent(app, UploadActivity.class).putExtra("mPadCode", padCode)).setup().visible();
        UploadActivity reopened = again.get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.ll_uploading).getVisibility());
        assertTrue(AppRun.idleUntil(() -> find(reopened.findViewById(R.id.expandable_uplist_view), "video.bin") != null));
        // Requests sent before the resume are counted, so the first new chunk request can be
        // picked out by that index.
        int sent = requests(CHUNKS).size();
        tap(reopened.findViewById(R.id.tab_file));
        tap(page(reopened, 1).findViewById(R.id.btn_upload));

        State.Upload done = awaitFinished("video.bin");
        assertArrayEquals(Files.readAllBytes(video.toPath()), done.data.toByteArray());
        // The first chunk after reopening starts at the saved offset, not at 0.
        assertEquals(String.valueOf(offset), requests(CHUNKS).get(sent).get("start"));
        // A finished upload removes its row from the store.
        assertTrue(AppRun.idleUntil(() -> UploadFileStore.getInstance(app).queryByPadCode(padCode).isEmpty()));
    }

    @Test
    public void j22_historyListsThePadsUploads() throws Exception {
        run.logIn(EMAIL, PASSWORD);
        State.Account account = state.accounts.get(EMAIL);
        // The session form fields come from the account that logIn updated.
        String session = "sessionId=" + account.session + "&userId=" + account.userId + "&padCode=" + padCode;
        // another device sent a small file to the pad earlier
        String hash = "&md5=900150983cd24fb0d6963f7d28e17f72&sha=a9993e364706816aba3e25717850c26c9cd0d89d";
        // Sending the hashes first gets an answer containing "-1"; the single chunk, with finish
        // 1, then completes the file.
        assertTrue(run.post(SPEED, session + "&fileName=abc.txt&autoInstall=" + hash).contains("\"-1\""));
        assertTrue(run.post(CHUNKS, session + "&fileName=abc.txt&autoInstall=&start=0&finish=1&fileData=YWJj")
                .contains("\"0\""));

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent(app, UploadActivity.class).putExtra("mPadCode", padCode)).setup().visible().get();
        tap(upload.findViewById(R.id.tab_history));
        View row = await(page(upload, 2), "abc.txt");
        assertNotNull(find(row, "Uploaded"));
        // The row shows the backend's createTimeStr as it is, so the test reads the expected text
        // from the list.
        assertNotNull(find(row, listed("abc.txt").getString("createTimeStr")));
    }

    @Test
    public void anUploadFinishedAfterLeavingTheScreenLeavesNoRowBehind() throws Exception {
        run.logIn(EMAIL, PASSWORD);
        // both upload screens the app has
        for (Class<? extends Activity> screenClass : Arrays.asList(UploadActivity.class, UploadActivityV1.class)) {
            String name = screenClass.getSimpleName() + ".zip";
            // Seeding with the name's length makes each screen's file differ; 1,500,000 bytes need
            // several chunks, which leaves time to leave the screen mid-upload.
            fileOf(new File(Environment.getExternalStorageDirectory(), name), 1500000, name.length());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass,
                    new Intent(app, screenClass).putExtra("mPadCode", padCode)).setup().visible();
            tap(screen.get().findViewById(R.id.tab_file));
            View filesPage = page(screen.get(), 1);
            tap(await(filesPage, name));
            tap(filesPage.findViewById(R.id.btn_upload));
            assertTrue(AppRun.idleUntil(() -> storedOffset() > 0));
            // Destroying the screen mid-upload must not stop the job: it still finishes on the
            // backend, and the store's row is still removed.
            screen.pause().stop().destroy();

            awaitFinished(name);
            assertTrue(AppRun.idleUntil(() -> UploadFileStore.getInstance(app).queryByPadCode(padCode).isEmpty()));
        }
    }

    @Test
    public void twoPadsUploadingAtOnceEachGetTheirOwnFile() throws Exception {
        run.logIn(EMAIL, PASSWORD);
        String otherPad;
        // State is shared with the backend's request threads, so the test changes it only while
        // holding its monitor.
        synchronized (state) {
            otherPad = state.newPad(state.accounts.get(EMAIL), "1", 30).padCode;
        }
        File big = fileOf(new File(Environment.getExternalStorageDirectory(), "big.bin"), 1500000, 37);
        File small = fileOf(new File(Environment.getExternalStorageDirectory(), "small.txt"), 3000, 38);
        UploadActivity upload = filesTabOpenedForThePad();
        View filesPage = page(upload, 1);
        tap(await(filesPage, "big.bin"));
        tap(filesPage.findViewById(R.id.btn_upload));
        // while the first pad's file is half sent, a file goes to the other pad
        assertTrue(AppRun.idleUntil(() -> storedOffset() > 0));
        // The second upload goes through ResumeUploader directly for the other pad while the
        // screen's job for the first pad is still running; each pad must end with its own bytes.
        ResumeUploader.create(app, ServerConfig.mainUrl + "/osfingerupload", null)
                .upload(otherPad, new UpFileBean(small.getPath(), small.getName(), null, otherPad, "1"));

        assertArrayEquals(Files.readAllBytes(big.toPath()), awaitFinished("big.bin").data.toByteArray());
        assertTrue(AppRun.idleUntil(() -> {
            synchronized (state) {
                return state.uploads.stream().anyMatch(u -> u.finished && otherPad.equals(u.padCode) && "small.txt".equals(u.fileName));
            }
        }));
    }

    @Test
    public void aFileChosenInABiggerFolderIsTheOneUploaded() throws Exception {
        run.logIn(EMAIL, PASSWORD);
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        // Twelve files, a-doc.txt to l-doc.txt, of 100 to 111 bytes, each seeded by its index.
        for (int i = 0; i < 12; i++) {
            fileOf(new File(docs, (char) ('a' + i) + "-doc.txt"), 100 + i, i);
        }
        UploadActivity upload = filesTabOpenedForThePad();
        View filesPage = page(upload, 1);
        tap(await(filesPage, "docs"));
        android.support.v7.widget.RecyclerView list = filesPage.findViewById(R.id.rv_file_management_list);
        await(filesPage, "a-doc.txt");
        // Scrolling to the last position lets l-doc.txt, the twelfth row, be bound and found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        tap(await(filesPage, "l-doc.txt"));
        // Going back to the parent folder before uploading checks that the choice is kept after
        // leaving the folder where it was made.
        tap(filesPage.findViewById(R.id.back_to));
        await(filesPage, "docs");
        tap(filesPage.findViewById(R.id.btn_upload));

        State.Upload done = awaitFinished("l-doc.txt");
        assertArrayEquals(Files.readAllBytes(new File(docs, "l-doc.txt").toPath()), done.data.toByteArray());
    }

    @Test
    public void aSecondSelectionIsRefused() throws Exception {
        fileOf(new File(Environment.getExternalStorageDirectory(), "a.txt"), 1000, 1);
        fileOf(new File(Environment.getExternalStorageDirectory(), "b.txt"), 1000, 2);
        UploadActivity upload = filesTabOpenedForThePad();
        View filesPage = page(upload, 1);
        tap(await(filesPage, "a.txt"));
        tap(await(filesPage, "b.txt"));
        tap(filesPage.findViewById(R.id.btn_upload));
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast(text(R.string.upload_more_one))));
        assertNothingSent();
    }

    @Test
    public void aFileOver2000MegabytesIsRefused() throws Exception {
        File huge = new File(Environment.getExternalStorageDirectory(), "huge.img");
        try (RandomAccessFile sparse = new RandomAccessFile(huge, "rw")) {
            // setLength gives a file of 2001 MiB (2,098,200,576 bytes) without the test writing
            // any data, just over the 2000 megabytes in the test's name.
            sparse.setLength(2001L * 1024 * 1024);
        }
        UploadActivity upload = filesTabOpenedForThePad();
        View filesPage = page(upload, 1);
        tap(await(filesPage, "huge.img"));
        tap(filesPage.findViewById(R.id.btn_upload));
        assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast(text(R.string.upload__more_large))));
        assertNothingSent();
    }

    @Test
    public void thirtyUploadsInAMonthStopTheNextOne() throws Exception {
        run.logIn(EMAIL, PASSWORD);
        File memo = fileOf(new File(Environment.getExternalStorageDirectory(), "memo.txt"), 3000, 30);
        List<String> errors = new ArrayList<>();
        List<UpFileBean> completed = new ArrayList<>();
        // The listener is set on ResumeUploader statically, so it receives the callbacks of both
        // upload calls below.
        ResumeUploader.setListener(new ResumeUploader.UploadListener() {
            @Override
            public void onUploadProgress(UpFileBean bean, long finishedSize, long totalSize) {
            }

            @Override
            public void onUploadError(String errorMsg, UpFileBean bean) {
                errors.add(errorMsg);
            }

            @Override
            public void onUploadComplete(UpFileBean bean) {
                completed.add(bean);
            }
        });
        // 29 earlier uploads this month: the 30th still goes
        for (int i = 0; i < 29; i++) {
            finishedUploadOf("earlier" + i + ".txt");
        }
        upload(memo);
        assertTrue(AppRun.idleUntil(() -> completed.size() == 1));
        assertTrue(errors.isEmpty());
        // 29 earlier uploads plus memo.txt give 30 finished records; the null name counts every
        // file of the pad.
        assertEquals(30, finished(null).size());

        // The count taken before the 31st try must not change, so the refusal has to come before
        // any hash request.
        int speedUploads = requests(SPEED).size();
        upload(memo);
        assertTrue(AppRun.idleUntil(() -> errors.size() == 1));
        assertEquals("每月最多上传30个文件", errors.get(0));
        assertEquals(speedUploads, requests(SPEED).size());
        assertEquals(1, completed.size());
    }

    // ---- the app's screens

    /** From the start: log in, the main screen's pad page, its Upload button. */
    private ActivityController<UploadActivity> openUploadScreen() {
        // logIn returns the intent that the main screen is built with.
        main = Robolectric.buildActivity(MainActivity.class, run.logIn(EMAIL, PASSWORD)).setup().visible();
        MainActivity home = main.get();
        String uploadLabel = text(R.string.upload);
        View[] button = new View[1];
        // The pad is found by the text "ID:" followed by its code; the one-element array lets the
        // lambda hand back the view it found.
        assertTrue("no pad page", AppRun.idleUntil(() ->
                (button[0] = find(home.getWindow().getDecorView(), "ID:" + padCode)) != null));
        // the pad card's top row unfolds the pad's functions
        View functions = button[0];
        // Climbs to the nearest ancestor that is GONE, the folded functions panel; the card's
        // child just before it is the row that unfolds it.
        while (functions.getVisibility() != View.GONE) {
            functions = (View) functions.getParent();
        }
        ViewGroup card = (ViewGroup) functions.getParent();
        tap(card.getChildAt(card.indexOfChild(functions) - 1));
        View upload = find(functions, uploadLabel);
        assertTrue(upload.isShown());
        tap(upload);
        // Robolectric does not launch started activities itself, so the screen is built here from
        // the intent that was started.
        Intent opened = AppRun.awaitStarted(UploadActivity.class);
        assertEquals(padCode, opened.getStringExtra("mPadCode"));
        return Robolectric.buildActivity(UploadActivity.class, opened).setup().visible();
    }

    private UploadActivity filesTabOpenedForThePad() {
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent(app, UploadActivity.class).putExtra("mPadCode", padCode)).setup().visible().get();
        tap(upload.findViewById(R.id.tab_file));
        return upload;
    }

    /** The pager's page at that position (the fragments' views). */
    private static View page(Activity upload, int position) {
        // Position 0 is the apps page, 1 the files page and 2 the history page, as the tests use
        // them.
        android.support.v4.view.ViewPager pager = upload.findViewById(R.id.view_pager);
        android.support.v4.app.FragmentPagerAdapter adapter = (android.support.v4.app.FragmentPagerAdapter) pager.getAdapter();
        return adapter.getItem(position).getView();
    }

    /** Waits for a row showing that text in the page; the list's row (its direct child). */
    private static View await(View page, String label) {
        View[] row = new View[1];
        assertTrue("no row " + label, AppRun.idleUntil(() -> (row[0] = row(page, label)) != null));
        return row[0];
    }

    /**
     * Climbs from the matching TextView until its parent is a list (AbsListView or RecyclerView)
     * and returns that direct child; null if the text is not inside a list.
     */
    private static View row(View root, String label) {
        View shown = find(root, label);
        if (shown == null) return null;
        View child = shown;
        while (child.getParent() instanceof View) {
            View parent = (View) child.getParent();
            if (parent instanceof android.widget.AbsListView || parent instanceof android.support.v7.widget.RecyclerView) {
                return child;
            }
            child = parent;
        }
        return null;
    }

    /** The first TextView under root showing exactly that text. */
    private static View find(View root, String label) {
        // The whole text must match, so "Uploaded" does not match "Uploaded, installing".
        return AppRun.find(root, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
    }

    /** A user's tap: only on a view that takes taps. */
    private static void tap(View view) {
        assertNotNull(view);
        // Failing on views that are not clickable keeps a test from running handlers that a user
        // could not reach; after the click, AppRun.advance(50) is called.
        assertTrue("not clickable: " + view, view.isClickable());
        view.performClick();
        AppRun.advance(50);
    }

    private String text(int id) {
        return app.getString(id);
    }

    // ---- the backend's side

    private State.Upload awaitFinished(String fileName) {
        // When a name was uploaded more than once, the newest finished record is returned.
        assertTrue(fileName + " was not uploaded", AppRun.idleUntil(() -> !finished(fileName).isEmpty()));
        List<State.Upload> done = finished(fileName);
        return done.get(done.size() - 1);
    }

    private List<State.Upload> finished(String fileName) {
        List<State.Upload> done = new ArrayList<>();
        synchronized (state) {
            for (State.Upload upload : state.uploads) {
                // A null fileName matches every finished upload of this pad.
                if (upload.finished && padCode.equals(upload.padCode) && (fileName == null || fileName.equals(upload.fileName))) {
                    done.add(upload);
                }
            }
        }
        return done;
    }

    /** The offset the app stored for the pad's one unfinished upload (0 if none). */
    private long storedOffset() {
        List<UpFileBean> stored = UploadFileStore.getInstance(app).queryByPadCode(padCode);
        // Zero rows or more than one both give 0, so waits on a positive offset pass only with
        // exactly one stored row.
        return stored.size() == 1 ? stored.get(0).getFinishedSize() : 0;
    }

    /** How much of the file the backend holds while it comes in chunks. */
    private long held(String fileName) {
        synchronized (state) {
            for (State.Upload upload : state.uploads) {
                // Not filtered by pad: the first unfinished record with that name gives the bytes
                // received so far.
                if (!upload.finished && fileName.equals(upload.fileName)) return upload.data.size();
            }
        }
        return 0;
    }

    private List<BackendServer.Request> requests(String path) {
        List<BackendServer.Request> found = new ArrayList<>();
        for (BackendServer.Request request : state.requests) {
            if (request.path.equals(path)) found.add(request);
        }
        return found;
    }

    private void assertNothingSent() {
        // Advances 500 ms first, so that any request a refused upload did send would be recorded
        // before the checks.
        AppRun.advance(500);
        assertTrue(requests("/osfingerupload/upload/selectCount.html").isEmpty());
        assertTrue(requests(SPEED).isEmpty());
        assertTrue(requests(CHUNKS).isEmpty());
        assertTrue(UploadFileStore.getInstance(app).queryByPadCode(padCode).isEmpty());
    }

    /** The pad's upload list as the backend answers it (getUploadFileList): the row of that file. */
    private com.alibaba.fastjson.JSONObject listed(String fileName) throws IOException {
        State.Account account = state.accounts.get(EMAIL);
        // The list is read from resultInfo.uploadList of the backend's JSON answer.
        com.alibaba.fastjson.JSONArray list = com.alibaba.fastjson.JSON.parseObject(run.post(
                "/osfingerupload/upload/getUploadFileList.html",
                "sessionId=" + account.session + "&userId=" + account.userId + "&padCode=" + padCode))
                .getJSONObject("resultInfo").getJSONArray("uploadList");
        for (int i = 0; i < list.size(); i++) {
            if (fileName.equals(list.getJSONObject(i).getString("fileName"))) return list.getJSONObject(i);
        }
        throw new AssertionError(fileName + " not listed: " + list);
    }

    /** An upload finished earlier, sent through the backend's own paths as another device would. */
    private void finishedUploadOf(String fileName) throws IOException {
        State.Account account = state.accounts.get(EMAIL);
        String form = "sessionId=" + account.session + "&userId=" + account.userId + "&padCode=" + padCode
                + "&fileName=" + fileName + "&autoInstall=";
        // Each earlier file's content is its own name, Base64-encoded and then URL-encoded for the
        // form, and is sent as one chunk with finish 1.
        String data = java.util.Base64.getEncoder().encodeToString(fileName.getBytes("UTF-8"));
        assertTrue(run.post(CHUNKS, form + "&start=0&finish=1&fileData=" + java.net.URLEncoder.encode(data, "UTF-8"))
                .contains("\"0\""));
    }

    private void upload(File file) {
        // Starts an upload for this pad through ResumeUploader directly, without any screen, so
        // only the listener reports how it ends.
        UpFileBean bean = new UpFileBean(file.getPath(), file.getName(), null, padCode, "1");
        ResumeUploader.create(app, ServerConfig.mainUrl + "/osfingerupload", null).upload(padCode, bean);
    }

    private static File fileOf(File file, int length, long seed) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[length];
        // A fixed seed yields the same bytes on every run, so uploaded data can be compared with
        // the file, and different seeds give different contents.
        new Random(seed).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
