package com.daltetra.trmedit;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's Activity.navigateUpTo, which Robolectric lacks (it does nothing there): as Android
 * does for a parent already in the task, the parent gets the up intent with the activities above
 * it finished, i.e. as an intent with FLAG_ACTIVITY_CLEAR_TOP, which AppHost.next brings up.
 * Use it with @Config(shadows = UpNavigation.class).
 */
@Implements(Activity.class)
public class UpNavigation extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return true;
    }
}
