package com.daltetra.trmedit;

import android.app.ActivityManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host device's memory: Robolectric reports none available, where a phone reports some (the
 * Application sizes its image cache from it).
 */
public class DeviceMemory implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 2L << 30;
        info.availMem = 1L << 30;
        new ShadowActivityManager().setMemoryInfo(info);
    }
}
