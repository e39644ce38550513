package com.daltetra.trmedit.gui.activities;

/**
 * Handles a runtime permission result on behalf of an activity. Returns true when it handled it.
 */
public interface ActivityPermissionDelegate {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
