package bridge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests of both flavours share: the flavour's own classes, found by its package, Unity's
 * calls by method name, and what Unity, the channel SDK and TalkingData were handed.
 */
@RunWith(FlavourRunner.class)
public abstract class BridgeCase {
    @Before
    public void resetChannel() {
        SFOnlineHelper.initAnswer = "success";
        SFOnlineHelper.signedInUser = null;
        SFOnlineHelper.paid = false;
        SFOnlineHelper.exitScreenChoice = null;
        ShadowLog.clear();
    }

    static String pkg() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    static boolean isVelleNex() {
        return pkg().equals("com.VelleNex.EastShushanSpecial");
    }

    /** The channel id that the flavour's manifest gives under its own meta-data key. */
    static String channelId() {
        return isVelleNex() ? "ww" : "guopan";
    }

    @SuppressWarnings("unchecked")
    static <T> Class<T> appClass(String name) throws ClassNotFoundException {
        return (Class<T>) Class.forName(pkg() + "." + name);
    }

    /** Android's start of the app: the launcher intent of the flavour's package. */
    static ActivityController<Activity> startGame() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg());
        return Robolectric.buildActivity(BridgeCase.<Activity>appClass("MainActivity"), launch).setup();
    }

    /** Unity's AndroidJavaObject.Call: the public method of that name and number of arguments. */
    static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What Unity received, each as "object.function message". */
    static List<String> unity() {
        return logged("Unity");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as Android's main thread would. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
