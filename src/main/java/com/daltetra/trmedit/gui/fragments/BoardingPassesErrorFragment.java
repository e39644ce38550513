/*
 * Shows the boarding-pass error screen, with an error text and links for contacting customer
 * service. The text comes from the EXTRA_ERROR argument. When that text is empty, the layout's
 * generic message is shown; otherwise the specific message replaces it. Two phone links place
 * calls directly, but only when CALL_PHONE is already granted. An email link opens a mail app with
 * the address filled in.
 */
package com.daltetra.trmedit.gui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.StringUtils;

public class BoardingPassesErrorFragment extends Fragment {

    public static final String TAG = "BoardingPassesErrorFragment";

    /**
     * Argument key for the error text. The arguments bundle must exist before onCreateView runs.
     */
    public static final String EXTRA_ERROR = "__extra_error";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_passes_error, container, false);

        // A missing key falls back to "", which leads to the generic message.
        String error = getArguments().getString(EXTRA_ERROR, "");

        TextView errorMessageGeneric = (view.findViewById(R.id.boarding_passes_error_message_generic));
        TextView errorMessage = view.findViewById(R.id.boarding_passes_error_message);
        // The two messages never show together. An empty error hides the specific view, and a
        // non-empty one hides the generic view.
        if (errorMessage != null) {
            if (StringUtils.isEmpty(error)) {
                errorMessage.setVisibility(View.GONE);
            } else {
                errorMessageGeneric.setVisibility(View.GONE);

                errorMessage.setText(error);
            }
        }

        CustomTextView phone1 = (view.findViewById(R.id.boarding_passes_error_phone1));
        if (phone1 != null) {
            phone1.setOnClickListener(v -> {
                // ACTION_CALL places the call directly rather than opening the dialer. Android
                // allows this only when the app holds the CALL_PHONE permission; without it the tap
                // does nothing.
                Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.phone_customerService_es)));
                // The permission is only checked when the link is tapped. This fragment never
                // requests it, so without a grant the tap is ignored.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(phoneIntent);
            });
        }

        CustomTextView phone2 = (view.findViewById(R.id.boarding_passes_error_phone2));
        if (phone2 != null) {
            phone2.setOnClickListener(v -> {
                // Same flow as the first phone link, but with the second customer-service number
                // resource.
                Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.phone_customerService_ma)));
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(phoneIntent);
            });
        }

        CustomTextView email = (view.findViewById(R.id.boarding_passes_error_email));
        if (email != null) {
            email.setOnClickListener(v -> {
                // Uri.fromParts builds a mailto URI from the address resource. ACTION_SENDTO with
                // a mailto URI is meant for email apps, which open with that recipient.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",getString(R.string.email_info_es), null));
                startActivity(intent);
            });
        }

        return view;
    }
}
