/*
 * Maps a feature name to the runtime permissions it needs and a request code, checks which of
 * those permissions are not yet granted, and asks the system for only those. isCheck picks the
 * permissions and code, and check does the granting test and the request. A false result can mean
 * two things: a request dialog is now pending, or the type is unknown. After a request, the caller
 * has to resume the feature from the activity's result callback using the same code.
 */
package com.taldazo.alumni.andokdcapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permissions of each feature; the request codes are the ones
 * MainActivity.onRequestPermissionsResult answers.
 */
public class PermissionCheck {
    /**
     * The same activity both checks the grants and issues the request, so the system sends the
     * result to this activity's callback.
     */
    Activity activity;

    public PermissionCheck(Activity activity) {
        this.activity = activity;
    }

    /**
     * true when the type's permissions are granted; else asks for them under the type's code.
     */
    public boolean isCheck(String type) {
        // A Java switch on a String compares with equals and throws NullPointerException for a
        // null type. Features that share permissions still get separate codes (Device 2 and
        // ViewImage 5, Album 6 and AlbumSingle 7, Location 3 and LocationWorld 9), so the callback
        // can tell which one to resume.
        switch (type) {
            case "Camera":
                return check(1, Manifest.permission.CAMERA);
            case "Device":
                return check(2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            case "Location":
                return check(3, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            case "SMS":
                return check(4, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
            case "ViewImage":
                return check(5, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            case "Album":
                return check(6, Manifest.permission.READ_EXTERNAL_STORAGE);
            case "AlbumSingle":
                return check(7, Manifest.permission.READ_EXTERNAL_STORAGE);
            case "Voice":
                return check(8, Manifest.permission.RECORD_AUDIO);
            case "LocationWorld":
                return check(9, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // An unknown type asks for nothing, so no result callback will follow this false.
            default:
                return false;
        }
    }

    /**
     * Only the missing permissions are requested. For example, "Location" with fine granted and
     * coarse denied gives denied = [coarse], one request under code 3, and a result of false.
     */
    boolean check(int requestCode, String... permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        return false;
    }
}
