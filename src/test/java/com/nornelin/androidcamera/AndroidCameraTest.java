/*
 * Tests AndroidCamera, the activity that asks the camera app for a picture and passes the saved
 * file's path to a callback. Each test starts as the game does: createRequest is called from the
 * current activity, and AndroidCamera is then built from the intent that call started.
 * answerCamera then plays the camera app by returning a result to the pending capture request.
 */
package com.nornelin.androidcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidCameraTest {
    /**
     * Only the callback sets this field, so it stays null when no picture is handed back.
     */
    private String savedPath;
    /**
     * The controller is kept so that a test can recreate the activity.
     */
    private ActivityController<AndroidCamera> controller;
    private AndroidCamera camera;

    @Before
    public void startRequest() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        AndroidCamera.createRequest(path -> savedPath = path);

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(AndroidCamera.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(AndroidCamera.class, started).setup();
        camera = controller.get();
    }

    @Test
    public void aTakenPictureIsSavedAsPngAndItsPathHandedBack() throws Exception {
        Bitmap thumbnail = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.MAGENTA);

        answerCamera(Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

        File picture = new File(camera.getFilesDir(), "cameraPicture.png");
        assertEquals(picture.getAbsolutePath(), savedPath);
        // Every PNG file begins with 0x89 followed by "PNG", so this checks the file's format and
        // not just that it exists.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(picture.toPath()), 4));
        Bitmap saved = BitmapFactory.decodeFile(savedPath);
        assertEquals(4, saved.getWidth());
        assertEquals(3, saved.getHeight());
        // Pixel (1,1) lies inside the 4x3 image, and matching the fill color shows the saved file
        // decodes back to the given bitmap.
        assertEquals(Color.MAGENTA, saved.getPixel(1, 1));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aCancelledCaptureJustFinishes() {
        answerCamera(Activity.RESULT_CANCELED, null);

        assertNull(savedPath);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aRecreatedHostDoesNotOpenTheCameraAgain() {
        // Clearing drops the capture request made during setup, so any request seen after recreate
        // would be a new one; the test expects none.
        shadowOf(camera).clearNextStartedActivities();
        controller.recreate();

        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    /**
     * Fails unless the pending request is ACTION_IMAGE_CAPTURE, then delivers resultCode and data
     * to it. getNextStartedActivityForResult removes the request, so each request can be answered
     * only once.
     */
    private void answerCamera(int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        shadowOf(camera).receiveResult(request.intent, resultCode, data);
    }
}
