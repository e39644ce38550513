/*
 * Shows the androidx biometric prompt for a fragment. Results go to the caller's callback on the
 * main thread. The prompt text comes from string resources, and authenticate can be called again
 * to show the same prompt.
 */
package com.daltetra.trmedit.utils.fingerprint;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;

public class FingerPrintHelper {

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    public FingerPrintHelper(Fragment fragment, BiometricPrompt.AuthenticationCallback authenticationCallback) {
        // The BiometricPrompt is built from the fragment's context, so the fragment must already
        // be attached when this constructor runs.
        this.biometricPrompt = new BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), authenticationCallback);
        this.promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(fragment.getString(R.string.login_login))
                .setSubtitle("")
                .setDescription(fragment.getString(R.string.fingerprint_dialog_message))
                .setNegativeButtonText(fragment.getString(R.string.generic_cancel))
                .build();
    }

    public void authenticate() {
        biometricPrompt.authenticate(promptInfo);
    }
}
