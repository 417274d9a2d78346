/*
 * Runs the folder choosers over a temporary tree built before each test. The tree has
 * storage/emulated/0 as external storage, holding Music with two items, empty, and Android/data,
 * plus storage/CARD-1/books and an empty CARD-2. FileChoose lists the external storage folder, and
 * FileChooseSD lists storage, two levels above it. A positive click on a folder's Selected Folder
 * dialog returns that folder with an app subfolder and a slash appended. ExplorerMain passes the
 * path a chooser returns on to its own caller.
 */
package com.prilatia.ibass2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.FileItem;
import unnamed.FileItemAdapter;

@RunWith(RobolectricTestRunner.class)
public class StoragePickerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File storage;
    private File internal;

    @Before
    public void makeFolders() {
        // internal is set as the external storage directory. storage sits two levels above it,
        // next to the card folders.
        storage = new File(temp.getRoot(), "storage");
        internal = new File(storage, "emulated/0");
        mkdirs(internal, "Music/a.mp3", "Music/b.mp3", "empty", "Android/data");
        mkdirs(storage, "CARD-1/books", "CARD-2");
        ShadowEnvironment.setExternalStorageDirectory(internal.toPath());
    }

    private static void mkdirs(File root, String... paths) {
        for (String path : paths) {
            new File(root, path).mkdirs();
        }
    }

    /**
     * Writes each row as name|data|icon, for example "Music|2 items|directory_icon1" or "New
     * Folder||select_button".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        FileItemAdapter adapter = (FileItemAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            FileItem item = adapter.getFileItem(i);
            rows.add(item.getName() + "|" + item.getData() + "|" + item.getIcon());
        }
        return rows;
    }

    /**
     * Rows are clicked by name because the Parent Directory and New Folder rows shift the
     * positions. An unknown name fails the test.
     */
    private static void clickRow(ListView list, String name) {
        FileItemAdapter adapter = (FileItemAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getFileItem(i).getName().equals(name)) {
                // Passes a null view and uses the position as the id.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Checks the title of the latest dialog before clicking, so a wrong dialog fails the test.
     */
    private static void clickDialog(String title, int button) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explorerReturnsThePathAChooserPicked() {
        WebHost.grant();
        ExplorerMain explorer = Robolectric.buildActivity(ExplorerMain.class).setup().get();
        ListView list = explorer.findViewById(android.R.id.list);
        // The explorer's first two rows name the storages, and row 1 starts FileChooseSD for a
        // result.
        assertEquals(Arrays.asList("Internal Storage", "SD Card"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult started = shadowOf(explorer).getNextStartedActivityForResult();
        assertEquals(FileChooseSD.class.getName(), started.intent.getComponent().getClassName());

        FileChooseSD chooser = Robolectric.buildActivity(FileChooseSD.class, started.intent).setup().get();
        clickRow(chooser.getListView(), "CARD-1");
        // The positive button on Selected Folder uses the folder. The negative button opens it
        // instead, as the next test shows.
        clickDialog("Selected Folder: CARD-1", android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed to the explorer by hand. The explorer then returns it
        // under "location" and finishes.
        shadowOf(explorer).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        assertEquals(storage.getPath() + "/CARD-1/BrainFriend/",
                shadowOf(explorer).getResultIntent().getStringExtra("location"));
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void fileChooseAsksForPermissionsThenListsOpensGoesUpAndUsesAFolder() {
        FileChoose chooser = Robolectric.buildActivity(FileChoose.class).setup().get();
        // On start the chooser requests permissions with code 1 and lists nothing until they are
        // answered.
        assertEquals(1, shadowOf(chooser).getLastRequestedPermission().requestCode);
        assertNull(chooser.getListAdapter());
        chooser.onRequestPermissionsResult(1, WebHost.PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result shows this toast and still lists nothing.
        assertEquals("You do not have enough permissions to start BrainFriend.", ShadowToast.getTextOfLatestToast());
        WebHost.grant();
        chooser.onRequestPermissionsResult(1, WebHost.PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});

        ListView list = chooser.getListView();
        // Folders are sorted without regard to case and shown with their item counts, with "1
        // item" in the singular, and New Folder comes last. The top level has no Parent Directory
        // row.
        assertEquals(Arrays.asList("Android|1 item|directory_icon1", "empty|0 items|directory_icon1",
                "Music|2 items|directory_icon1", "New Folder||select_button"), rows(list));
        clickRow(list, "Android");
        clickDialog("Selected Folder: Android", android.app.AlertDialog.BUTTON_NEGATIVE);
        // Inside a subfolder, a Parent Directory row with the arrow icon comes first.
        assertEquals(Arrays.asList("Parent Directory||arrow", "data|0 items|directory_icon1",
                "New Folder||select_button"), rows(list));
        clickRow(list, "Parent Directory");
        assertEquals("Android|1 item|directory_icon1", rows(list).get(0));

        clickRow(list, "Music");
        clickDialog("Selected Folder: Music", android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // FileChoose returns the path under "GetPath", whereas the explorer returns it under
        // "location".
        assertEquals(internal.getPath() + "/Music/BrainFriend/",
                shadowOf(chooser).getResultIntent().getStringExtra("GetPath"));
    }

    @Test
    public void fileChooseSDListsOnlyFoldersThatHoldSomething() {
        WebHost.grant();
        FileChooseSD chooser = Robolectric.buildActivity(FileChooseSD.class).setup().get();
        // CARD-2 is empty and left out of the list, while emulated and CARD-1 each hold one
        // folder.
        assertEquals(Arrays.asList("CARD-1|1 item|directory_icon1", "emulated|1 item|directory_icon1",
                "New Folder||select_button"), rows(chooser.getListView()));
    }

    @Test
    public void newFolderMakesTheNamedFolderAndListsItInBothChoosers() {
        WebHost.grant();
        FileChoose chooser = Robolectric.buildActivity(FileChoose.class).setup().get();
        // The new folder is made in the folder being shown, and the list is then refreshed.
        createFolder(chooser.getListView(), "Lessons");
        assertTrue(new File(internal, "Lessons").isDirectory());
        assertTrue(rows(chooser.getListView()).contains("Lessons|0 items|directory_icon1"));

        FileChooseSD sdChooser = Robolectric.buildActivity(FileChooseSD.class).setup().get();
        createFolder(sdChooser.getListView(), "CARD-3");
        // In the SD chooser, the new folder is made in storage, the folder that chooser lists.
        assertTrue(new File(storage, "CARD-3").isDirectory());
    }

    private static void createFolder(ListView list, String name) {
        clickRow(list, "New Folder");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New Folder", shadowOf(dialog).getTitle().toString());
        // The name is typed into the first EditText found under the dialog's decor view.
        WebHost.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        clickDialog("New Folder", android.app.AlertDialog.BUTTON_POSITIVE);
    }
}
