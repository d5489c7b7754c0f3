package com.taldazo.alumni.andokdcapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permissions of each job; the request codes are the ones
 * MainActivity.onRequestPermissionsResult answers.
 */
public class PermissionCheck {
    Activity activity;

    public PermissionCheck(Activity activity) {
        this.activity = activity;
    }

    /**
     * true when the type's permissions are granted; else asks for them under the type's code.
     */
    public boolean isCheck(String type) {
        String[] permissions;
        int requestCode;
        switch (type) {
            case "Camera":
                permissions = new String[]{Manifest.permission.CAMERA};
                requestCode = 1;
                break;
            case "Device":
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestCode = 2;
                break;
            case "Location":
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestCode = 3;
                break;
            case "SMS":
                permissions = new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
                requestCode = 4;
                break;
            case "ViewImage":
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestCode = 5;
                break;
            case "Album":
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                requestCode = 6;
                break;
            case "AlbumSingle":
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                requestCode = 7;
                break;
            case "Voice":
                permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                requestCode = 8;
                break;
            case "LocationWorld":
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestCode = 9;
                break;
            default:
                return false;
        }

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
