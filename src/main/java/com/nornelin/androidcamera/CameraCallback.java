/*
 * Receives the absolute path of a saved camera picture on success.
 */
package com.nornelin.androidcamera;

public interface CameraCallback {
    void onSuccess(String path);
}
