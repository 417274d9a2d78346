/*
 * Tests the OrientationLock and Downloader plugins of a host that WebHost starts in a temporary
 * folder. A local HttpServer records the method, path and body of each request. It serves a small
 * zip with two text entries, answers /gone with 404, and for /slow.zip sends one copy and then
 * keeps the stream open until the cancelled latch is released. Plugin answers come back through
 * WebHost.Answers and are read in order with await(0), await(1) and so on.
 */
package com.prilatia.ibass2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Codec;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final List<String> requests = new ArrayList<String>();
    /**
     * Released either by the cancel test or by stop, so the /slow.zip handler does not wait the
     * full 10 seconds after a test ends.
     */
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private byte[] served;
    private HttpServer server;
    private BrainFriendMobile host;

    @Before
    public void start() throws Exception {
        // The memory reads are expected to return only lesson.txt, the first entry. more.txt is
        // the second entry and never appears in an answer.
        served = WebHost.zip("lesson.txt", "Lesson one", "more.txt", "not read");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes()));
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.zip");
            // A length of 0 makes HttpServer use chunked encoding, so the client sees no end to
            // the slow response until the latch is released.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, slow ? 0 : served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
                out.flush();
                if (slow) {
                    // Waits at most 10 seconds for the cancel before sending a second copy.
                    cancelled.await(10, TimeUnit.SECONDS);
                    out.write(served);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        WebHost.grant();
        host = WebHost.start(temp.getRoot().getPath());
    }

    @After
    public void stop() {
        // Counting down here frees any slow handler that is still waiting before the server stops.
        cancelled.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs one "get" through the Downloader, asserts that execute accepted it, and waits for the
     * first answer.
     */
    private PluginResult get(JSONObject options) throws Exception {
        WebHost.Answers answers = new WebHost.Answers();
        assertTrue(WebHost.plugin(host, "Downloader").execute("get", new JSONArray().put(options), answers));
        return answers.await(0);
    }

    private JSONObject options(String path, boolean toMemory, String post) throws Exception {
        // "part" appears in the progress title as "Downloading file 1 of 2", and "post" holds
        // names separated by '*'.
        return new JSONObject().put("url", url(path)).put("overwrite", false).put("tomemory", toMemory)
                .put("post", post).put("part", "1 of 2").put("size", -1);
    }

    private static void assertAnswer(PluginResult.Status status, String message, PluginResult result) {
        assertEquals(message, result.getStrMessage());
        assertEquals(status.ordinal(), result.getStatus());
    }

    @Test
    public void orientationLockSetsAndReleasesTheHostOrientation() throws Exception {
        CordovaPlugin lock = WebHost.plugin(host, "OrientationLock");
        WebHost.Answers answers = new WebHost.Answers();
        assertTrue(lock.execute("lock", new JSONArray("[\"portrait\"]"), answers));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
        // A name other than portrait or landscape, or no argument at all, returns false and leaves
        // the orientation unchanged.
        assertFalse(lock.execute("lock", new JSONArray("[\"sideways\"]"), answers));
        assertFalse(lock.execute("lock", new JSONArray(), answers));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
        assertTrue(lock.execute("lock", new JSONArray("[\"landscape\"]"), answers));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        assertTrue(lock.execute("unlock", new JSONArray(), answers));
        // unlock sets SCREEN_ORIENTATION_UNSPECIFIED, which hands the choice of orientation back
        // to the system.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());
    }

    @Test
    public void aGetToMemoryAnswersTheFirstTextEntryAndFailuresAnswerErrors() throws Exception {
        assertAnswer(PluginResult.Status.OK, "Lesson one", get(options("/pack.zip", true, "")));
        // An empty post string gives a GET with an empty body.
        assertEquals("GET /pack.zip ", requests.get(0));
        assertEquals("Downloading file 1 of 2", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        PluginResult failed = get(options("/gone", true, ""));
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        // The error message begins with "Download Error:: ", and the details after it are not
        // checked here.
        assertTrue(failed.getStrMessage(), failed.getStrMessage().startsWith("Download Error:: "));
        // Options that contain only a url are answered with JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
                get(new JSONObject().put("url", url("/pack.zip"))).getStatus());
    }

    @Test
    public void aPostToMemorySendsTheNamesAsFileListFields() throws Exception {
        assertAnswer(PluginResult.Status.OK, "Lesson one", get(options("/pack.zip", true, "a.txt*b c*")));
        // "a.txt*b c*" splits into a.txt and "b c". Each is sent as a form-encoded filelist[]
        // field, with the space written as '+' and an '&' after every field.
        assertEquals("POST /pack.zip filelist[]=a.txt&filelist[]=b+c&", requests.get(0));
    }

    @Test
    public void cancellingADownloadStopsIt() throws Exception {
        WebHost.Answers answers = new WebHost.Answers();
        WebHost.plugin(host, "Downloader").execute("get", new JSONArray().put(options("/slow.zip", true, "")), answers);
        // Waits up to about 10 seconds for the progress dialog to appear.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            WebHost.idle();
            Thread.sleep(20);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button on the progress dialog opens a confirmation instead of stopping the
        // download at once.
        WebHost.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel Download", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebHost.idle();
        // Releasing the handler lets the server finish, yet the answer must still be the
        // cancellation error.
        cancelled.countDown();
        assertAnswer(PluginResult.Status.ERROR, "Download has been cancelled.", answers.await(0));
    }

    @Test
    public void aGetToFileSavesInTheLocationAndKeepsAnExistingFileUnlessOverwritten() throws Exception {
        File saved = new File(temp.getRoot(), "pack.zip");
        // With tomemory set to false, the file is saved in the host folder under the last part of
        // the URL, and the answer is its absolute path.
        assertAnswer(PluginResult.Status.OK, saved.getAbsolutePath(), get(options("/pack.zip", false, "")));
        assertEquals(new String(served, "ISO-8859-1"), new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1"));

        // With overwrite false, the existing content stays and the answer is still OK with the
        // path.
        Files.write(saved.toPath(), "kept".getBytes());
        assertAnswer(PluginResult.Status.OK, saved.getAbsolutePath(), get(options("/pack.zip", false, "")));
        assertEquals("kept", new String(Files.readAllBytes(saved.toPath())));
        get(options("/pack.zip", false, "").put("overwrite", true));
        // With overwrite true, "kept" is replaced by the full download.
        assertEquals(served.length, saved.length());

        PluginResult failed = get(options("/gone", false, ""));
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        assertTrue(failed.getStrMessage(), failed.getStrMessage().startsWith("Download Error:: "));
    }

    @Test
    public void unzipstringAnswersTheFirstTextEntryAndOtherActionsAreRefused() throws Exception {
        CordovaPlugin downloader = WebHost.plugin(host, "Downloader");
        WebHost.Answers answers = new WebHost.Answers();
        // unzipstring takes the zip as Base64 text, in the NO_WRAP form that Codec.encode
        // produces.
        assertTrue(downloader.execute("unzipstring", new JSONArray().put(Codec.encode(served)), answers));
        assertAnswer(PluginResult.Status.OK, "Lesson one", answers.await(0));

        // Input that is not a Base64 zip is answered with ERROR, although execute still returns
        // true.
        assertTrue(downloader.execute("unzipstring", new JSONArray().put("not packed"), answers));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.await(1).getStatus());

        // An unknown action returns false and is answered with INVALID_ACTION.
        assertFalse(downloader.execute("put", new JSONArray(), answers));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), answers.await(2).getStatus());
    }
}
