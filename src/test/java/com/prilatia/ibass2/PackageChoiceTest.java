/*
 * Tests the package dialog's Install in Device button against a local HttpServer. The app reaches
 * this server as its HTTP proxy because the proxy system properties point at it. The handler
 * records each request path with its Range header and serves a fixed array of 10000 random bytes,
 * answering a range of the form bytes=N- with status 206 unless rangeIgnored is set. The tests
 * check which package is fetched, the resume of a partial tmp/setup.zip, the no-network alert, and
 * the start that skips the dialog when config.ini exists.
 */
package com.prilatia.ibass2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PackageChoiceTest {

    /**
     * Filled in serve from a Random seeded with 7, so every run serves the same 10000 bytes.
     */
    private final byte[] served = new byte[10000];
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;
    /**
     * When true, the handler answers every request from byte 0 with status 200, like a server
     * without range support.
     */
    private boolean rangeIgnored;

    @Before
    public void serve() throws Exception {
        new Random(7).nextBytes(served);
        // Port 0 lets the system choose a free port, which is then read back through getAddress
        // for the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Records entries such as "/tmp/bfprimary.zip bytes=1000-": the path, plus the Range
            // header when one was sent.
            requests.add(exchange.getRequestURI().getPath() + (range == null ? "" : " " + range));
            // Removing every non-digit turns "bytes=1000-" into 1000.
            int from = range == null || rangeIgnored ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A start at or past 10000 gets status 416 with no body.
            if (from >= served.length) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            // The body is whatever follows the start position. For a start of 1000 that is status
            // 206 and 9000 bytes.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, served.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served, from, served.length - from);
            }
        });
        server.start();
        // With http.proxyHost and http.proxyPort set, the JDK's HTTP connections go through this
        // server whatever host the URL names, so only the path matters.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stop() {
        // Clearing the properties stops the proxy from carrying over into later tests.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 20 ms each, about 10 seconds, idling the main looper every round,
     * because the download finishes asynchronously and the start comes after it.
     */
    private static Intent awaitStarted(AlertDialog activity) throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void installInDeviceDownloadsTheCheckedPackageAndOpensIt() throws Exception {
        AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) choice.findViewById(R.id.mygroup)).check(R.id.jss);
        // The negative button is the one labelled Install in Device.
        click(choice, android.app.AlertDialog.BUTTON_NEGATIVE);

        Intent started = awaitStarted(activity);
        assertEquals(Arrays.asList("/tmp/bfjss.zip"), requests);
        String location = activity.getDeviceStoragePath();
        // Whatever its name on the server, the package is stored as tmp/setup.zip under the device
        // storage path.
        assertArrayEquals(served, Files.readAllBytes(new File(location + "tmp/setup.zip").toPath()));
        // The progress dialog shows 100 once the whole file has been written.
        assertEquals(100, AlertDialog.getProgressDialog(activity).getProgress());
        assertEquals(BrainFriendMobile.class.getName(), started.getComponent().getClassName());
        assertEquals(location, started.getStringExtra("location"));
    }

    @Test
    public void withoutNetworkAnAlertShowsAndNothingDownloads() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting both the mobile and the wifi network info to null leaves the app with no
        // connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), android.app.AlertDialog.BUTTON_NEGATIVE);

        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Alert", shadowOf(alert).getTitle().toString());
        assertEquals("No Internet access detected. Please check your network connection",
                shadowOf(alert).getMessage().toString());
        click(alert, android.app.AlertDialog.BUTTON_NEUTRAL);
        assertFalse(alert.isShowing());
        // The short sleep gives any stray download time to reach the server before the test
        // asserts that none did.
        Thread.sleep(200);
        assertTrue(requests.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPartialDownloadIsResumedToTheWholeFile() throws Exception {
        AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
        File setup = new File(activity.getDeviceStoragePath() + "tmp/setup.zip");
        setup.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(setup)) {
            // Leaves the first 1000 served bytes as a partial file before the install starts.
            out.write(served, 0, 1000);
        }
        click(ShadowAlertDialog.getLatestAlertDialog(), android.app.AlertDialog.BUTTON_NEGATIVE);

        awaitStarted(activity);
        // The length of the existing file becomes the start of the range, and the default PRIMARY
        // choice maps to bfprimary.zip.
        assertEquals(Arrays.asList("/tmp/bfprimary.zip bytes=1000-"), requests);
        assertArrayEquals(served, Files.readAllBytes(setup.toPath()));
        assertEquals(100, AlertDialog.getProgressDialog(activity).getProgress());
    }

    @Test
    public void aWholeFileOrAnIgnoredRangeLeavesJustTheServedFile() throws Exception {
        AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
        File setup = new File(activity.getDeviceStoragePath() + "tmp/setup.zip");
        setup.getParentFile().mkdirs();
        // The file is already complete. If a range from 10000 is requested, the handler answers
        // 416, and the file must stay exactly as served.
        Files.write(setup.toPath(), served);
        click(ShadowAlertDialog.getLatestAlertDialog(), android.app.AlertDialog.BUTTON_NEGATIVE);
        assertEquals(BrainFriendMobile.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertArrayEquals(served, Files.readAllBytes(setup.toPath()));

        // From here on, the server answers a ranged request with the whole file and status 200.
        // The result must be the 10000 served bytes, not the 1000-byte prefix followed by all of
        // them.
        rangeIgnored = true;
        Files.write(setup.toPath(), Arrays.copyOf(served, 1000));
        // A second activity provides a fresh package dialog for the second round.
        activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), android.app.AlertDialog.BUTTON_NEGATIVE);
        awaitStarted(activity);
        assertArrayEquals(served, Files.readAllBytes(setup.toPath()));
    }

    @Test
    public void aStartWithConfigIniOpensItsLocationWithoutADialog() throws Exception {
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.ini");
        // config.ini in the app's files folder holds the location line. The trailing newline is
        // not part of the location that is passed on.
        Files.write(config.toPath(), "/data/content/\n".getBytes());
        AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();

        // No dialog is shown at all, and the host starts at once with the saved location.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrainFriendMobile.class.getName(), started.getComponent().getClassName());
        assertEquals("/data/content/", started.getStringExtra("location"));
    }
}
