/*
 * Checks the start sequence. Launching main starts the AlertDialog activity, which shows the
 * package dialog with five choices in a fixed order, the first one checked, and two install
 * buttons.
 */
package com.prilatia.ibass2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchingMainShowsThePackageChoice() {
        main launcher = Robolectric.buildActivity(main.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AlertDialog.class.getName(), started.getComponent().getClassName());

        // The intent that main started is passed in, so the activity starts the same way it would
        // after the launcher.
        Robolectric.buildActivity(AlertDialog.class, started).setup();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("SELECT PREFERRED PACKAGE", shadowOf(dialog).getTitle().toString());
        RadioGroup group = dialog.findViewById(R.id.mygroup);
        String[] labels = {"PRIMARY", "J.S.S", "S.S.S", "ABILITY", "COMBO"};
        assertEquals(labels.length, group.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((RadioButton) group.getChildAt(i)).getText().toString());
        }
        // The first choice, PRIMARY, is checked by default.
        assertEquals(group.getChildAt(0).getId(), group.getCheckedRadioButtonId());
        // The negative button installs on the device and the positive button on the SD card, the
        // same pairing that PackageChoiceTest uses.
        assertEquals("Install in Device",
                dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Install in SD Card",
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
