/*
 * Tests the install-path dialog of the AlertDialog activity under Robolectric. It covers the radio
 * group switching the path text between the device path and the SD path, the confirm and refusal
 * dialogs that follow the positive button, and the Browse button's round trip through
 * ExplorerMain. Each test builds a fresh activity, calls showLocationDialog, and reads each new
 * dialog back from ShadowAlertDialog's latest-dialog record.
 */
package com.prilatia.ibass2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallPathTest {

    /**
     * Takes the most recently shown platform dialog and checks its title and that it is showing,
     * so a step that opened the wrong dialog fails at once.
     */
    private static android.app.AlertDialog latest(String title) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Idling the main looper after the click runs posted work, so any dialog the click opens
     * exists before the next call to latest.
     */
    private static void click(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * R.id.textpath is the text view that the location listener writes the chosen path into.
     */
    private static String pathOf(android.app.AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textpath)).getText().toString();
    }

    @Test
    public void theDevicePathIsConfirmedAndOpened() {
        AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
        activity.showLocationDialog();
        android.app.AlertDialog dialog = latest("Select Installation Path");
        String device = activity.getDeviceStoragePath();
        assertEquals(device, pathOf(dialog));
        // Checking sdcard and then device shows that the text is rewritten on every change, not
        // only on the first one.
        RadioGroup group = dialog.findViewById(R.id.locationgroup);
        group.check(R.id.sdcard);
        assertEquals(activity.getInstallPath(), pathOf(dialog));
        group.check(R.id.device);
        assertEquals(device, pathOf(dialog));

        click(dialog, android.app.AlertDialog.BUTTON_POSITIVE);
        android.app.AlertDialog confirm = latest("Confirm selection..");
        // The message is the label, a blank line, the path and a trailing newline.
        assertEquals("Storage Location: \n\n" + device + "\n", shadowOf(confirm).getMessage().toString());
        // Cancelling the confirmation brings back the path dialog instead of ending the flow.
        click(confirm, android.app.AlertDialog.BUTTON_NEGATIVE);
        dialog = latest("Select Installation Path");

        click(dialog, android.app.AlertDialog.BUTTON_POSITIVE);
        click(latest("Confirm selection.."), android.app.AlertDialog.BUTTON_POSITIVE);
        // Only after both positive clicks is the host activity started, with the chosen path in
        // its location extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrainFriendMobile.class.getName(), started.getComponent().getClassName());
        assertEquals(device, started.getStringExtra("location"));
    }

    @Test
    public void aPathOutsideTheAppFolderIsRefusedAndAskedAgain() {
        AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
        activity.showLocationDialog();
        android.app.AlertDialog dialog = latest("Select Installation Path");
        ((RadioGroup) dialog.findViewById(R.id.locationgroup)).check(R.id.sdcard);
        // According to the test's name, the SD path from getInstallPath lies outside the app
        // folder, so this click leads to the Access Denied dialog.
        click(dialog, android.app.AlertDialog.BUTTON_POSITIVE);

        click(latest("Access Denied!"), android.app.AlertDialog.BUTTON_NEUTRAL);
        // Dismissing the refusal reopens the path dialog reset to the device path, and no activity
        // has been started.
        assertEquals(activity.getDeviceStoragePath(), pathOf(latest("Select Installation Path")));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void browsePutsThePickedPathIntoTheText() {
        AlertDialog activity = Robolectric.buildActivity(AlertDialog.class).setup().get();
        activity.showLocationDialog();
        android.app.AlertDialog dialog = latest("Select Installation Path");
        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.textpath).getParent();
        // Browse is found as the last child of the text view's parent layout.
        Button browse = (Button) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Browse", browse.getText().toString());
        browse.performClick();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExplorerMain.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is started for a result with request code 1. receiveResult then feeds a
        // RESULT_OK answer back against that same intent.
        assertEquals(1, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("location", "/storage/picked/BrainFriend/"));
        // The location extra of the result replaces the text in the dialog, which is still open.
        assertEquals("/storage/picked/BrainFriend/", pathOf(dialog));
    }
}
