/*
 * Drives the channel methods by name on a freshly started MainActivity, after init has named "Sdk"
 * as the object that receives Unity messages. The SFOnlineHelper fields, reset before each test by
 * BridgeCase, decide the channel's answers: no signed-in user makes login fail, and paid false
 * makes pay fail. The tests then compare the Unity messages and the lines logged under
 * "SFOnlineHelper" as exact text.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import java.util.Arrays;
import org.junit.Before;
import org.robolectric.shadows.ShadowLog;
import org.junit.Test;

/** Login, logout, pay and the data handed to the channel SDK. */
public class ChannelTest extends BridgeCase {
    Activity game;

    @Before
    public void startAndInit() throws Throwable {
        game = startGame().get();
        call(game, "init", "Sdk");
        // Keeps init's own output out of what each test compares.
        ShadowLog.clear();
    }

    @Test
    public void loginFailsUntilAUserIsSignedInThenSendsTheUser() throws Throwable {
        call(game, "login");
        // An id beyond int range checks that it is sent as its full digits; the expected JSON
        // lists its keys in alphabetical order and is compared as exact text.
        SFOnlineHelper.signedInUser = new SFOnlineUser(12345678901L, "ch7", "u42", "Li", "p9", "tok");
        call(game, "login");

        assertEquals(Arrays.asList("Sdk.OnLoginCallBack {\"Ret\":\"Failed\"}",
                "Sdk.OnLoginCallBack {\"Ret\":\"Success\",\"getChannelId\":\"ch7\",\"getChannelUserId\":\"u42\","
                        + "\"getId\":\"12345678901\",\"getProductCode\":\"p9\",\"getToken\":\"tok\",\"getUserName\":\"Li\"}"),
                unity());
    }

    @Test
    public void logoutAnswersSuccess() throws Throwable {
        call(game, "logout");
        assertEquals(Arrays.asList("Sdk.OnLoginOutCallBack {\"Ret\":\"Success\"}"), unity());
    }

    @Test
    public void payParsesTheTwoAmountsAndAnswersWhatTheChannelSays() throws Throwable {
        // The first call runs with paid still false from the reset, and the second with true; the
        // channel sees the same arguments both times.
        call(game, "pay", "600", "a", "2", "b", "c");
        SFOnlineHelper.paid = true;
        call(game, "pay", "600", "a", "2", "b", "c");

        assertEquals(Arrays.asList("pay 600 a 2 b c", "pay 600 a 2 b c"), logged("SFOnlineHelper"));
        assertEquals(Arrays.asList("Sdk.OnPayCallBack {\"Ret\":\"Failed\"}", "Sdk.OnPayCallBack {\"Ret\":\"Success\"}"), unity());
    }

    @Test
    public void nonNumericAmountsThrowBeforeTheChannelIsCalled() throws Throwable {
        // "6.00" is not an integer and "two" is not a number. BridgeCase.call unwraps the
        // invocation exception, so NumberFormatException reaches the catch, and nothing may be
        // logged first.
        for (String[] amounts : new String[][] {{"6.00", "2"}, {"600", "two"}}) {
            try {
                call(game, "pay", amounts[0], "a", amounts[1], "b", "c");
                fail("paid " + Arrays.toString(amounts));
            } catch (NumberFormatException expected) {
                // as the bridge documents
            }
        }
        assertTrue(logged("SFOnlineHelper").isEmpty());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void dataAndRoleDataReachTheChannel() throws Throwable {
        call(game, "setData", "level", "12");
        call(game, "setRoleData", "r1", "Hero", "30", "z2", "East");
        assertEquals(Arrays.asList("setData level 12", "setRoleData r1 Hero 30 z2 East"), logged("SFOnlineHelper"));
    }
}
