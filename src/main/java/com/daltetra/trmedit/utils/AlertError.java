/*
 * Shows a non-cancelable error dialog over an AppCompatActivity, built from a string resource, a
 * list of lines or a plain string, with all three paths funnelling into showErrorDialog. The last
 * dialog shown is kept in the static dialogFragment until that same dialog is destroyed. Callers
 * that are off the main thread pass executeOnUiThread as true so that the fragment transaction
 * runs on the UI thread.
 */
package com.daltetra.trmedit.utils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.fragments.ErrorDialogFragment;

import java.util.ArrayList;

public class AlertError {

    /**
     * Holds the most recently shown dialog; a lifecycle observer clears it only when the destroyed
     * dialog is still the current one.
     */
    public static ErrorDialogFragment dialogFragment;

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private AlertError() {}

    public static void showErrorMessage(
        final AppCompatActivity activity,
        final int errorMessageId,
        boolean executeOnUiThread
    ) {
        final String errorMessage = activity.getString(errorMessageId);
        showErrorMessage(activity, errorMessage, executeOnUiThread);

    }
    
    
    public static void showErrorMessage(
        final AppCompatActivity activity,
        final ArrayList<String> errorMessageItems,
        boolean executeOnUiThread
    ) {
        // Each item is followed by a newline, so ["A","B"] gives "A\nB\n"; an empty list yields
        // "", which then falls back to the generic message.
        String errorMessageList = "";

        for(String item: errorMessageItems) {
            errorMessageList = errorMessageList.concat(item).concat("\n");
        }

        showErrorMessage(activity, errorMessageList, executeOnUiThread);

    }
    
    public static void showErrorMessage(
        final AppCompatActivity activity,
        final String errorMessage,
        boolean executeOnUiThread
    ) {
        if (executeOnUiThread) {
            activity
                    .runOnUiThread(
                            () -> {
                                showErrorDialog(activity,errorMessage);
                            }
                    );
        } else {
            showErrorDialog(activity,errorMessage);
        }

    }
    
    private static void showErrorDialog(final AppCompatActivity activity, final String errorMessage){
        String message = errorMessage;
        // Null or empty text falls back to the generic operation error string.
        if (StringUtils.isEmpty(message)) {
            message = activity.getString(R.string.error_generic_operation);
        }
        dialogFragment = ErrorDialogFragment.newInstance(message);
        // Captured locally so the observer compares against this dialog: a later call may already
        // have replaced dialogFragment, and that newer reference must not be cleared.
        final ErrorDialogFragment shown = dialogFragment;
        shown.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && dialogFragment == shown) {
                dialogFragment = null;
            }
        });
        // Back presses and outside touches do not dismiss the dialog.
        dialogFragment.setCancelable(false);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, "ErrorDialogFragment");
        // Allowing state loss lets the dialog be added even after the activity has saved its
        // state, at the cost that it may not be restored afterwards.
        ft.commitAllowingStateLoss();
    }

}
