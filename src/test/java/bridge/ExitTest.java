/*
 * Tests the two ways out of the game: the app's own confirm dialog and the channel's exit screen.
 * quit() is the shared entry point. On VelleNex it calls Unity's OnQuit, and on other flavours it
 * presses Back. The tests then read the result from the latest AlertDialog, the activity's
 * finishing flag and whether the process was killed. The static SFOnlineHelper.exitScreenChoice
 * picks the path: null means the channel has no exit screen, and true or false is the user's
 * choice on that screen.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.view.KeyEvent;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Leaving the game through the channel's exit screen or the app's own dialog. */
public class ExitTest extends BridgeCase {
    static void back(Activity game) {
        // The key event must be consumed, so onKeyDown has to return true.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /** Unity's OnQuit where the flavour has it (VelleNex), else the Back key. */
    static void quit(Activity game) throws Throwable {
        if (isVelleNex()) {
            call(game, "OnQuit");
        } else {
            back(game);
        }
    }

    @Test
    public void backShowsTheAppsOwnDialogWhoseNoStaysAndYesEndsTheApp() throws Throwable {
        Activity game = startGame().get();
        back(game);
        // Relies on exitScreenChoice being null, so the helper reports no exit screen and the app
        // shows its own dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏", shadowOf(dialog).getTitle());
        assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The second round goes through quit(), so on VelleNex OnQuit must raise the same dialog;
        // the latest dialog is the new one.
        quit(game);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
        // Choosing "退出" both finishes the activity and kills this process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theChannelsOwnExitScreenDecides() throws Throwable {
        SFOnlineHelper.exitScreenChoice = false;
        Activity game = startGame().get();
        quit(game);
        // With a channel screen (answered "no" here), the app shows no dialog of its own and keeps
        // running.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        SFOnlineHelper.exitScreenChoice = true;
        quit(game);
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
