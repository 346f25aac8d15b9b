/*
 * Base callback whose three methods do nothing, so subclasses override only the events they need.
 */
package com.example.bleapp.enjet.utils;

public class EnjetManagerCallback {
    public void onConnectionStateChange(boolean connected) {

    }

    public void onStatusChanged() {

    }

    public void onError(final int msgId) {

    }

}
