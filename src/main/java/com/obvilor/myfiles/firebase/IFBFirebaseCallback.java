package com.obvilor.myfiles.firebase;

import java.util.HashMap;

/**
 * Receives the action config that FBFirebaseWrapper read: each child of the node mapped to its
 * own children, as text.
 */
public interface IFBFirebaseCallback {
    void callbackActions(HashMap<String, HashMap<String, String>> actions);
}
