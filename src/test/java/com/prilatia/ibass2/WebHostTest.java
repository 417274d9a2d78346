/*
 * Robolectric tests that drive the host activity through WebHost. They check which page loads
 * depending on granted permissions and the reported CPU ABI, and the first-run unpacking of
 * tmp/setup.zip, with config.ini written under the app's files directory. They also check
 * BfAppPlugin's "dopost" action, both for a plain engine answer and for package downloads that
 * send a stream of progress messages. Each test either grants permissions before starting or
 * answers the permission request itself. Archives are built with WebHost.zip, some with "../"
 * entries, to check that nothing lands outside the target folder.
 */
package com.prilatia.ibass2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ActivityHolder;

@RunWith(RobolectricTestRunner.class)
public class WebHostTest {

    private static final String INDEX = "file:///android_asset/www/index.html";

    /**
     * A fresh folder for each test, deleted afterwards; its path is what tests pass as the
     * location extra.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void withPermissionsTheEngineStartsAndIndexLoads() {
        WebHost.grant();
        BrainFriendMobile host = WebHost.start(temp.getRoot().getPath());

        assertTrue(host.app.nativeReady && host.app.available);
        assertEquals(INDEX, WebHost.page(host));
        WebView webView = WebHost.webView(host);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" BrainFriend Android App"));
        // The bridge object the page sees holds the very activity that was started.
        assertEquals(host, ((ActivityHolder) shadowOf(webView).getJavascriptInterface("bfMobileApp")).activity);
    }

    @Test
    public void missingPermissionsAreAskedForThenTheAnswerDecidesThePage() {
        // Without grant() Robolectric reports the permissions as denied, so the host shows the
        // permissions page and requests them with code 1.
        BrainFriendMobile host = WebHost.start(temp.getRoot().getPath());
        assertEquals("file:///android_asset/www/permissions.html", WebHost.page(host));
        assertEquals(1, shadowOf(host).getLastRequestedPermission().requestCode);

        host.onRequestPermissionsResult(1, WebHost.PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You do not have enough permissions to start JAMB IBASS.", ShadowToast.getTextOfLatestToast());
        // grant() comes before the granted answer, so a permission check made while that answer is
        // handled also succeeds.
        WebHost.grant();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        host.onRequestPermissionsResult(1, WebHost.PERMISSIONS, granted);
        assertEquals(INDEX, WebHost.page(host));

        // The real ABI is saved and restored in finally so later tests see it. With "mips" the
        // host shows the error page both after a permission answer and on a fresh start.
        String abi = Build.CPU_ABI;
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        try {
            host.onRequestPermissionsResult(1, WebHost.PERMISSIONS, granted);
            assertEquals("file:///android_asset/www/error.html", WebHost.page(host));
            assertEquals("file:///android_asset/www/error.html", WebHost.page(WebHost.start(temp.getRoot().getPath())));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    @Test
    public void theFirstRunUnpacksSetupZipAndWritesConfigIni() throws Exception {
        File location = temp.newFolder("content");
        new File(location, "tmp").mkdirs();
        // The "../escape.txt" entry, resolved from the content folder, would land in the temp
        // root, which is checked below to stay empty of it.
        Files.write(new File(location, "tmp/setup.zip").toPath(),
                WebHost.zip("lesson/a.txt", "first lesson", "../escape.txt", "outside"));
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.ini");
        WebHost.grant();
        WebHost.start(location.getPath());

        // Unpacking finishes off the main thread, so this polls for config.ini for up to about ten
        // seconds, idling the looper so posted work can run.
        for (int i = 0; i < 500 && !config.exists(); i++) {
            WebHost.idle();
            Thread.sleep(20);
        }
        // One more idle runs main-looper work posted after the file appeared, such as closing the
        // progress dialog checked below.
        WebHost.idle();
        // config.ini holds exactly the location path, with no line break.
        assertEquals(location.getPath(), new String(Files.readAllBytes(config.toPath())));
        assertEquals("first lesson", new String(Files.readAllBytes(new File(location, "lesson/a.txt").toPath())));
        assertFalse(new File(temp.getRoot(), "escape.txt").exists());
        assertEquals("Unzip Archive...", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dopostHandsTheEngineAnswerToThePageAndNeedsTwoArguments() throws Exception {
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.ini");
        // The expected workingDir has no trailing newline, so the line break written here must be
        // dropped when the file is read.
        Files.write(config.toPath(), "/data/working\n".getBytes());
        WebHost.grant();
        CordovaPlugin plugin = WebHost.plugin(WebHost.start(temp.getRoot().getPath()), "BfAppPlugin");
        WebHost.Answers answers = new WebHost.Answers();

        // With only the url argument, execute returns false.
        assertFalse(plugin.execute("dopost", new JSONArray("[\"http://host/api/lessons\"]"), answers));
        assertTrue(plugin.execute("dopost", new JSONArray("[\"http://host/api/lessons\",{\"id\":3}]"), answers));
        PluginResult result = answers.await(0);
        // keepCallback stays true, so the page's callback remains open for later messages.
        assertTrue(result.getKeepCallback());
        JSONObject answer = new JSONObject(result.getStrMessage());
        assertEquals("http://host/api/lessons", answer.getString("url"));
        assertEquals(3, answer.getJSONArray("request").getJSONObject(0).getInt("id"));
        assertEquals("/data/working", answer.getString("workingDir"));
    }

    @Test
    public void aPackageDownloadIsPolledThenUnpacked() throws Exception {
        File archive = temp.newFile("science.zip");
        // The package folder is content/science's, so "../../evil.txt" would resolve to the temp
        // root, checked below.
        Files.write(archive.toPath(), WebHost.zip("science/index.html", "<p>science</p>", "../../evil.txt", "x"));
        File location = temp.newFolder("content");
        WebHost.grant();
        CordovaPlugin plugin = WebHost.plugin(WebHost.start(location.getPath()), "BfAppPlugin");
        WebHost.Answers answers = new WebHost.Answers();

        // The url is the local archive's path, so the download reads it from disk.
        plugin.execute("dopost", new JSONArray().put("http://host/downloadpackage").put(new JSONObject()
                .put("action", "download").put("package", "science's").put("url", archive.getPath())), answers);
        // The engine's own answer and the poll thread's messages may come in either order.
        List<String> page = answers.messages(4);
        // Removing the engine's answer wherever it arrived leaves the poll thread's three messages
        // in order: one "Unpacking..." message per entry, in zip order, then the javascript:
        // completion. The apostrophe in the package name stays as it is in both.
        assertTrue(page.remove("{\"status\":\"Download Started...\",\"package\":\"science's\",\"statuscode\":0}"));
        String[] entries = {"index.html", "evil.txt"};
        for (int i = 0; i < entries.length; i++) {
            assertTrue(page.get(i), page.get(i).contains("\"status\":\"Unpacking...\"") && page.get(i).contains(entries[i]));
        }
        assertTrue(page.get(2), page.get(2).startsWith("javascript:") && page.get(2).contains("downloadPackageName=\"science's\";")
                && page.get(2).contains("{\"statuscode\":1,\"status\":\"Download/Installation was successful!\"}"));
        // Entries are written under location/<package>/ with their paths inside the archive kept.
        assertEquals("<p>science</p>", new String(Files.readAllBytes(new File(location, "science's/science/index.html").toPath())));
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());

        // With the archive gone, the second download must fail.
        archive.delete();
        WebHost.Answers missing = new WebHost.Answers();
        plugin.execute("dopost", new JSONArray().put("http://host/downloadpackage").put(new JSONObject()
                .put("action", "download").put("package", "science").put("url", archive.getPath())), missing);
        page = missing.messages(2);
        // The pause checks that nothing arrives after the two messages; one of them carries
        // statuscode -1, in either position.
        Thread.sleep(300);
        assertEquals(2, missing.count());
        assertTrue(page.toString(), page.get(0).contains("\"statuscode\":-1") || page.get(1).contains("\"statuscode\":-1"));

        WebHost.Answers inMemory = new WebHost.Answers();
        // Called directly with archive bytes instead of a file, unpackArchive returns true and
        // reports on the given callback.
        assertTrue(((BfAppPlugin) plugin).unpackArchive(null, location.getPath(), true, false,
                WebHost.zip("a.txt", "a", "b.txt", "b"), inMemory, "memory", ""));
        // For this archive of two one-byte entries, the first message carries "size":2. The second
        // messages(2) call returns the same list, since results persist.
        assertTrue(inMemory.messages(2).get(0), inMemory.messages(2).get(0).contains("\"size\":2"));
    }
}
