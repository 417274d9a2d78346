/*
 * Stand-in for Android's launcher and screen, with Robolectric as the Android host. It builds the
 * manifest's launcher activity (main), follows each activity that one starts with its intent, and
 * prints what each screen shows: a dialog's title, message, button and choice labels, and the web
 * host's loaded page. Run it with: mvn -q test-compile exec:exec@start
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prilatia.ibass2.main;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Set<Dialog> printed = new HashSet<Dialog>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(main.class).setup().get();
        show(activity);
        Intent next;
        // Unlike Android, which pauses and stops the current activity when it starts another, this
        // loop builds the next activity from the intent without stopping the previous one. It
        // follows only activities that the newest one starts, and it does not apply the intent's
        // flags.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
            // Runs the tasks queued on the main looper, which Android would run on its own as the
            // new screen comes up.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
        }
    }

    private void show(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        if (webView != null) {
            System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && printed.add(dialog)) {
                showDialog(dialog);
            }
        }
    }

    private void showDialog(Dialog dialog) {
        System.out.println("-- Dialog: " + shadowOf(dialog).getTitle());
        if (dialog instanceof AlertDialog) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            if (message != null && message.length() > 0) {
                System.out.println("Message: " + message);
            }
        }
        print(dialog.getWindow().getDecorView(), String.valueOf(shadowOf(dialog).getTitle()));
    }

    /** Prints the choices, texts and buttons that the dialog's view shows. */
    private void print(View view, String title) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            CompoundButton choice = (CompoundButton) view;
            System.out.println("Choice: " + (choice.isChecked() ? "(x) " : "( ) ") + choice.getText());
        } else if (view instanceof Button) {
            System.out.println("Button: " + ((Button) view).getText());
        } else if (view instanceof TextView && view.getId() != android.R.id.message
                && ((TextView) view).getText().length() > 0
                && !((TextView) view).getText().toString().equals(title)) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), title);
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
