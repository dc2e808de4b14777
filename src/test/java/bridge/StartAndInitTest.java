/*
 * Tests the start and the init handshake between the channel SDK and Unity. The stub helper's
 * initAnswer decides timing. "success" answers inside onCreate, so the channel speaks first. null
 * holds the answer until the test calls answerInit, so Unity's initSDK speaks first. Either way
 * OnInitCallBack must go to the object named in initSDK once both sides have spoken. unity()
 * accumulates messages across games within one test.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.unity3d.player.UnityPlayer;
import java.util.Arrays;
import org.junit.Test;

/** The start, and the init handshake whichever side answers last. */
public class StartAndInitTest extends BridgeCase {
    @Test
    public void launcherStartsTheGameWhichInitsTheChannelAndListensForLogins() throws Exception {
        Activity game = startGame().get();

        assertEquals(pkg() + ".MainActivity", game.getClass().getName());
        assertSame(game, UnityPlayer.currentActivity);
        // The MainActivity itself is the login listener, and the helper's calls come in this
        // order.
        assertEquals(Arrays.asList("onCreate", "setLoginListener " + pkg() + ".MainActivity", "onResume"),
                logged("SFOnlineHelper"));
    }

    @Test
    public void initCallBackComesWhenBothChannelAndUnityHaveSpoken() throws Throwable {
        String success = "{\"Ret\":\"Success\",\"channelid\":\"" + channelId() + "\"}";
        Activity channelFirst = startGame().get();
        assertTrue(unity().isEmpty());
        // The channel answered during onCreate, so this initSDK alone produces the callback.
        call(channelFirst, "initSDK", "id", "key", "Boot");
        assertEquals(Arrays.asList("Boot.OnInitCallBack " + success), unity());

        SFOnlineHelper.initAnswer = null;
        Activity unityFirst = startGame().get();
        call(unityFirst, "initSDK", "id", "key", "Late");
        assertEquals(1, unity().size());
        // "SUCCESS" in capitals still counts as Success.
        SFOnlineHelper.answerInit("SUCCESS");
        assertEquals("Late.OnInitCallBack " + success, unity().get(1));
    }

    @Test
    public void failedOrUnknownChannelAnswersGiveFailed() throws Throwable {
        SFOnlineHelper.initAnswer = null;
        Activity game = startGame().get();
        call(game, "initSDK", "id", "key", "Boot");
        SFOnlineHelper.answerInit("fail");
        assertEquals(Arrays.asList("Boot.OnInitCallBack {\"Ret\":\"Failed\"}"), unity());

        // initAnswer is still null; this game's onCreate replaces the helper's single listener, so
        // answerInit reaches it.
        game = startGame().get();
        call(game, "initSDK", "id", "key", "Boot");
        SFOnlineHelper.answerInit("later");
        assertEquals(1, unity().size());
        // After the unknown status "later" nothing is sent; a second initSDK then yields Failed.
        call(game, "initSDK", "id", "key", "Boot");
        assertEquals("Boot.OnInitCallBack {\"Ret\":\"Failed\"}", unity().get(1));
    }
}
