/*
 * Tests the photo cut, with the test answering each step as the camera, gallery and crop apps.
 * photoCut() starts the game and sends Unity's init and PhotoCut calls. It takes the intent the
 * game started for result and pauses the game. It then builds the photo activity from that intent.
 * Each test feeds results into that activity through receiveResult, reads the next intent it
 * started, and resumes the shared game field to see what reaches Unity.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The photo cut. The test answers for the camera, gallery and crop apps that the photo
 * activity starts.
 */
public class PhotoCutTest extends BridgeCase {
    static final String SAVE = "/sdcard/pics";
    /**
     * Set by every photoCut() call, so a second call in one test replaces it with a new game.
     */
    ActivityController<Activity> game;

    /** Unity's PhotoCut; Android brings the photo activity up in front of the paused game. */
    Activity photoCut(String type, String size) throws Throwable {
        game = startGame();
        call(game.get(), "init", "Pic");
        call(game.get(), "PhotoCut", "Head", type, SAVE, size, size);
        Intent started = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals(pkg() + ".PhotoCutActivity", started.getComponent().getClassName());
        // Pausing the game here lets a later game.resume() check that Unity hears only after the
        // game is back in front.
        game.pause();
        // setup() takes the photo activity through create, start and resume, so it has already
        // started its first step.
        return Robolectric.buildActivity(BridgeCase.<Activity>appClass("PhotoCutActivity"), started).setup().get();
    }

    static Intent next(Activity photo) {
        // Removes the next intent from the activity's queue; when none is queued the shadow gives
        // null and .intent would throw.
        return shadowOf(photo).getNextStartedActivityForResult().intent;
    }

    static Uri file(String name) {
        return Uri.fromFile(new File(SAVE, name));
    }

    /**
     * The crop must be square (1:1) at size×size and write to Cut_Crop.jpg. getIntExtra defaults
     * to 0, so a missing extra fails the check.
     */
    static void assertSquareCrop(Intent crop, Uri source, int size) {
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData());
        assertEquals("image/*", crop.getType());
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        assertEquals(size, crop.getIntExtra("outputX", 0));
        assertEquals(size, crop.getIntExtra("outputY", 0));
        assertEquals(file("Cut_Crop.jpg"), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void cameraPhotoIsCroppedAndReachesUnityWhenTheGameResumes() throws Throwable {
        Activity photo = photoCut("OpenCamera", "256");
        Intent capture = next(photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(file("Cut_Capture.jpg"), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera writes to its EXTRA_OUTPUT file and returns no data, so the crop's source is
        // Cut_Capture.jpg.
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = next(photo);
        assertSquareCrop(crop, file("Cut_Capture.jpg"), 256);
        // With return-data false the crop app writes the file and answers with no intent.
        shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, null);
        // The crop is done, but nothing reaches Unity while the game is paused.
        assertTrue(unity().isEmpty());

        game.resume();
        // The message is "object.function message": "Pic" from init, then "Head" and the crop file
        // name joined by '|'.
        assertEquals(Arrays.asList("Pic.LoadPhotoCutTexture Head|Cut_Crop.jpg"), unity());
        assertTrue(photo.isFinishing());
    }

    @Test
    public void galleryPickIsCroppedFromThePickedImage() throws Throwable {
        Activity photo = photoCut("Album", "128");
        Intent pick = next(photo);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());

        // A picked content uri becomes the crop source itself, not a file under SAVE.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertSquareCrop(next(photo), picked, 128);
    }

    @Test
    public void aCancelledStepClosesThePhotoActivityAndSendsNothing() throws Throwable {
        Activity photo = photoCut("OpenCamera", "256");
        shadowOf(photo).receiveResult(next(photo), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(photo).getNextStartedActivityForResult());
        assertTrue(photo.isFinishing());

        // Second case: the capture succeeds and the crop is cancelled, and resuming still sends
        // Unity nothing.
        photo = photoCut("OpenCamera", "256");
        shadowOf(photo).receiveResult(next(photo), Activity.RESULT_OK, null);
        shadowOf(photo).receiveResult(next(photo), Activity.RESULT_CANCELED, null);
        game.resume();
        assertTrue(unity().isEmpty());
        assertTrue(photo.isFinishing());
    }

    @Test
    public void nonNumericSizeThrowsBeforeTheCrop() throws Throwable {
        Activity photo = photoCut("OpenCamera", "big");
        // The size "big" is only parsed when the crop is built after the capture.
        try {
            shadowOf(photo).receiveResult(next(photo), Activity.RESULT_OK, null);
            fail("cropped at size big");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The exception may arrive wrapped, so the loop walks the causes. If no
            // NumberFormatException is in the chain, cause becomes null and getCause() throws,
            // failing the test.
            while (!(cause instanceof NumberFormatException)) {
                cause = cause.getCause();
            }
        }
        assertNull(shadowOf(photo).getNextStartedActivityForResult());
    }

    @Test
    public void backClosesThePhotoActivity() throws Throwable {
        Activity photo = photoCut("OpenCamera", "256");
        // Unlike ExitTest.back(), this does not check that the key was consumed.
        photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(photo.isFinishing());
    }
}
