/*
 * Lets Unity code take one photo with the device camera app. createRequest stores a callback and
 * launches this activity. The activity immediately asks the camera app for an image, writes the
 * returned bitmap as a PNG in app-private storage, passes the file's absolute path to the callback
 * and closes.
 */
package com.nornelin.androidcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidCamera extends Activity {
    private static final int CAMERA_REQUEST = 1888;

    /**
     * Static so that the activity instance the system creates can reach the callback set before
     * launch; each createRequest call replaces it.
     */
    private static CameraCallback cameraCallback;

    public static void createRequest(CameraCallback cameraCallback){
        AndroidCamera.cameraCallback = cameraCallback;

        Activity currentActivity = UnityPlayer.currentActivity;
        Intent intent = new Intent(currentActivity, AndroidCamera.class);
        currentActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity (saved state present) still awaits the first capture's result.
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, CAMERA_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                Bitmap image = (Bitmap) data.getExtras().get("data");

                File file = new File(getFilesDir(), "cameraPicture.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);

                    if (cameraCallback != null)
                        cameraCallback.onSuccess(file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Also runs on cancel and after a write error, closing this activity without calling
            // the callback.
            finish();
        }
    }
}
