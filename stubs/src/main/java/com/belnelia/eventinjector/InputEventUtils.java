package com.belnelia.eventinjector;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the key injector module (com.belnelia.eventinjector), which writes Linux input events
 * into the box's input device. This stand-in records each event it is given, as "code:down" or
 * "code:up", and answers whether the injector device is present ({@link #deviceAvailable}; a box
 * without it answers false, so the caller falls back to other routes).
 */
public class InputEventUtils {

    private static final String TAG = "InputEventUtils";

    /** Whether the box has the injector device; false makes every write fail. */
    public static volatile boolean deviceAvailable = true;

    /** Every event written while the device was present, in order. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    /** Writes one key event with the Linux key code; true when it was written. */
    public static boolean writeEvent(int linuxKeyCode, boolean down) {
        if (!deviceAvailable) {
            Log.d(TAG, "no input device, key " + linuxKeyCode + " not written");
            return false;
        }
        String event = linuxKeyCode + (down ? ":down" : ":up");
        EVENTS.add(event);
        Log.d(TAG, "key event " + event);
        return true;
    }
}
