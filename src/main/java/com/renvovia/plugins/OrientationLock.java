/*
 * Cordova plugin that sets the requested orientation of the static BrainFriendMobile.instance.
 * "lock" with "portrait" or "landscape" fixes the orientation, and "unlock" returns it to
 * unspecified.
 */
package com.renvovia.plugins;

import android.content.pm.ActivityInfo;

import com.prilatia.ibass2.BrainFriendMobile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OrientationLock extends CordovaPlugin {
    public void releaseOrientation() {
        BrainFriendMobile.instance.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );       
    }
    
    public void lockOrientation(String orientation) {
        
        // Anything other than "portrait" locks landscape; execute only passes the two accepted
        // values.
        if ( orientation.equals("portrait") ) {

            BrainFriendMobile.instance.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        } else {

            BrainFriendMobile.instance.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

        }
    
    }
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("lock")) {
            try {
                String orientation = args.getString(0);
                // Other values, a missing argument or an unknown action return false without
                // changing orientation; callbackContext is never called on any path.
                if (orientation != null && (orientation.equals("landscape") || orientation.equals("portrait")) ) {
                    this.lockOrientation(orientation);
                    return true;
                }
            } catch (JSONException e) {
            }
            return false;

        } else if (action.equals("unlock")) {
            this.releaseOrientation();
            return true;
        } 
        
        return false;
    }
}
