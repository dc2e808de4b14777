/*
 * Runs a calls file against the flavour's MainActivity under Robolectric, from inside a single
 * JUnit test. main hands the file path to run through the "calls" system property, because
 * JUnitCore builds the test instance itself and takes no arguments. run starts the activity from
 * the launcher intent, then handles each line: "press" and "wait" act as the user, and any other
 * word is a reflective method call. After every line the main looper is idled and report prints
 * what appeared. shownDialog and shownToast hold the last dialog and toast reported, so each is
 * printed once, and press can only reach a dialog that report has already seen.
 */
package bridge.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;
import bridge.FlavourRunner;
import bridge.ServiceHost;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: launches the flavour's MainActivity under Robolectric as Android does
 * and plays Unity's part. Each line of the calls file, "method arg arg ...", calls that public
 * method on the running activity by name; what it returns and every message Unity receives are
 * printed, with the dialogs, toasts and activities the app shows. Two lines play the user:
 * "press TEXT" presses that button of the dialog on screen, "wait SECONDS" lets the app run.
 * mvn -q test-compile exec:exec -Dflavour=ssqyl|vellenex -Dcalls=FILE
 */
@RunWith(FlavourRunner.class)
public class RunCalls {
    /**
     * Set only by report, and only for a dialog that was showing when it was seen; press looks at
     * no other dialog.
     */
    AlertDialog shownDialog;
    /**
     * Compared by identity, so a second toast with the same text is still printed.
     */
    Toast shownToast;

    /**
     * args[0] is the calls file; the exit status is 0 only when the run succeeded, so an exception
     * from any line prints its stack trace and exits with 1.
     */
    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = new JUnitCore().run(RunCalls.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent, so the same runner starts whichever
        // MainActivity the flavour's manifest names; asSubclass throws ClassCastException if that
        // class is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity game = Robolectric.buildActivity(main, launch).setup().get();
        System.out.println("started " + main.getName());
        // Drops whatever was logged while the activity started, so the first report holds only
        // what the first line caused.
        ShadowLog.clear();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // "  foo  1 2 " becomes ["foo","1","2"]; a blank line gives [""], which the isBlank
            // test skips before words[0] is used.
            String[] words = line.trim().split("\\s+");
            if (line.isBlank() || words[0].startsWith("#")) {
                continue;
            }
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (words[0].equals("press")) {
                // The words are joined again with single spaces, so "press Try  again" looks for
                // the text "Try again".
                press(String.join(" ", args));
            } else if (words[0].equals("wait")) {
                // "wait 1.5" gives 1500 ms, during which the looper is idled every 50 ms so work
                // posted from background threads runs; "wait" with no number throws
                // ArrayIndexOutOfBoundsException and ends the run.
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(args[0]) * 1000); System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
            } else {
                System.out.println("> " + line.trim() + " -> " + call(game, words[0], args));
            }
            // Runs what the line posted to the main thread before report looks for dialogs, toasts
            // and log lines.
            shadowOf(Looper.getMainLooper()).idle();
            report(app);
        }
    }

    /** Unity's AndroidJavaObject.Call, the text of each argument turned into the parameter's type. */
    static Object call(Activity game, String name, String[] args) throws Exception {
        // getMethods also returns inherited public methods in no set order, so when two overloads
        // have the same name and count, either one may be picked.
        for (Method method : game.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Only int and long parameters are converted: "foo 7 x" against (int, String)
                    // gives [7, "x"]. A non-numeric int argument throws NumberFormatException, and
                    // a parameter of any other type receives the String and fails in invoke.
                    values[i] = type == int.class ? Integer.valueOf(args[i]) : type == long.class ? Long.valueOf(args[i]) : args[i];
                }
                // An exception from the method arrives wrapped in InvocationTargetException and
                // ends the whole run.
                Object returned = method.invoke(game, values);
                // "(void)" tells a void method apart from one that returned null, which prints as
                // "null".
                return method.getReturnType() == void.class ? "(void)" : returned;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    void press(String text) {
        // Only the positive and negative buttons are tried, and the text must match exactly; with
        // no dialog or no match the line prints a notice and the run goes on.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = shownDialog == null ? null : shownDialog.getButton(which);
            if (button != null && button.getText().toString().equals(text)) {
                System.out.println("pressed " + text);
                button.performClick();
                return;
            }
        }
        System.out.println("no button " + text + " on screen");
    }

    void report(Application app) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity <- " + item.msg);
        }
        // Clearing after printing makes each Unity message appear once, under the line that caused
        // it.
        ShadowLog.clear();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked, so when one line opens two dialogs only the last is
        // printed, and a dialog closed within the same line is not printed.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Draining the queue prints each started activity once, for example an installer's view
        // intent with its file URI and MIME type.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
    }
}
