/*
 * Test helpers that start the BrainFriendMobile activity under Robolectric with a "location"
 * extra, find its WebView by walking the view tree, and reach Cordova plugins through the object
 * the host registers as the "bfMobileApp" JavaScript interface. Tests call grant() before start()
 * to get the normal start path. Answers stands in for a Cordova callback, and its waits interleave
 * idle(), which runs queued main-looper tasks, with sleeps, so work posted to the main thread or
 * done on other threads can deliver results. zip() builds archives in memory for the unpacking
 * tests.
 */
package com.prilatia.ibass2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.ActivityHolder;

/** Starts the web host as the app does, reaches its plugins as the page does, and records answers. */
final class WebHost {

    /**
     * Granted together by grant(); tests also pass this array to onRequestPermissionsResult.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void grant() {
        // Marks each listed permission granted for the whole Robolectric application, so the
        // activity's later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    static BrainFriendMobile start(String location) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrainFriendMobile.class)
                .putExtra("location", location);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // any page the host loads during those steps is already recorded when this returns.
        return Robolectric.buildActivity(BrainFriendMobile.class, intent).setup().get();
    }

    /**
     * Depth-first search in child order that returns the first match, the start view included, or
     * null when none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test sits in the loop condition, so a leaf view that is not a match
        // simply ends the search of that branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static WebView webView(BrainFriendMobile host) {
        return find(host.getWindow().getDecorView(), WebView.class);
    }

    static String page(BrainFriendMobile host) {
        // The shadow only records the URL of the last load request; nothing is rendered.
        return shadowOf(webView(host)).getLastLoadedUrl();
    }

    /** The plugin that the page reaches through the bridge that the host puts into the page. */
    static CordovaPlugin plugin(BrainFriendMobile host, String name) {
        // Assumes the registered interface object is an ActivityHolder; any other type fails the
        // cast.
        ActivityHolder holder = (ActivityHolder) shadowOf(webView(host))
                .getJavascriptInterface("bfMobileApp");
        return holder.webView.getPluginManager().getPlugin(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Arguments alternate entry name and text, so zip("a.txt", "a", "b.txt", "b") gives two
     * entries; an odd count runs past the array end. Names are written as given, so entries such
     * as "../x" are possible.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        // Read only after the try block has closed the stream, because closing writes the zip's
        // central directory; bytes taken earlier would be an incomplete archive.
        return bytes.toByteArray();
    }

    /** Keeps each result that a plugin sends to the page. */
    static final class Answers extends CallbackContext {
        final List<PluginResult> results = new ArrayList<PluginResult>();

        Answers() {
            // Sends never reach the null web view, because sendPluginResult below is overridden to
            // only record.
            super("callback", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            // Every result is kept in arrival order, including ones that keep the callback open,
            // so one callback can collect a whole stream of progress messages.
            results.add(result);
        }

        synchronized int count() {
            return results.size();
        }

        /** Waits, idling the main looper, for the result at index. */
        PluginResult await(int index) throws InterruptedException {
            // At most 500 rounds of 20 ms, about ten seconds, each running main-looper tasks first
            // and then sleeping so other threads can progress.
            for (int i = 0; i < 500 && count() <= index; i++) {
                idle();
                Thread.sleep(20);
            }
            // On timeout the failure message lists everything received so far.
            assertTrue("no answer " + index + " in " + results, count() > index);
            return results.get(index);
        }

        /** Waits for count results and gives their texts, in the order they came. */
        List<String> messages(int count) throws InterruptedException {
            // Waits until at least count results exist but returns all of them, possibly more than
            // count; count must be at least 1, since await(-1) would read index -1.
            await(count - 1);
            List<String> messages = new ArrayList<String>();
            for (PluginResult result : results) {
                messages.add(result.getStrMessage());
            }
            return messages;
        }
    }
}
