/*
 * Shows the contact screen and forwards taps to a CallbacksListener. The phone number views pass
 * their displayed text as the telephone, the info email view passes its text as the email, and
 * each social network view passes a URL read from a string resource. The customer schedule box is
 * shown only when the customer center phone string resource has content.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.StringUtils;

public class ContactFragment extends Fragment {

    public static final String TAG = "ContactFragment";

    public static interface CallbacksListener {
        void onTelephoneClicked(String telephone);
        void onEmailClicked(String email);
        void onSocialNetworkClicked(String socialNetworkURL);
    }
    private CallbacksListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        // One handler serves all three phone views. It reads the tapped view's text and the
        // listener field at click time, so the listener gets exactly what is displayed.
        View.OnClickListener onPhoneClickListener = v -> {
            TextView txtView = (TextView)v;
            if(listener!=null){
                listener.onTelephoneClicked(txtView.getText().toString());
            }
        };

        // Visibility depends on the string resource, not on any view's contents: when
        // contact_customer_center_phone is empty, the schedule text is GONE.
        boolean showCustomerScheduleBox = !StringUtils.isEmpty(getString(R.string.contact_customer_center_phone));

        rootView.findViewById(R.id.contact_customerES_schedule_textView).setVisibility(showCustomerScheduleBox ? View.VISIBLE: View.GONE);
        rootView.findViewById(R.id.contact_customerES_textView).setOnClickListener(onPhoneClickListener);
        rootView.findViewById(R.id.contact_customerMA_textView).setOnClickListener(onPhoneClickListener);
        rootView.findViewById(R.id.contact_groupsES_textView).setOnClickListener(onPhoneClickListener);
        rootView.findViewById(R.id.contact_infoEmail_textView).setOnClickListener(v -> {
            TextView txtView = (TextView)v;
            if(listener != null) {
                listener.onEmailClicked(txtView.getText().toString());
            }
        });
        // These handlers keep the listener present when the view is built, so setCallbacksListener
        // must run before onCreateView for social taps to be forwarded. Phone and email taps use
        // whatever listener is set at the moment of the tap.
        rootView.findViewById(R.id.contact_social_facebookView).setOnClickListener(new SocialNetworkClickListener(getString(R.string.social_network_facebook), listener));
        rootView.findViewById(R.id.contact_social_twitterView).setOnClickListener(new SocialNetworkClickListener(getString(R.string.social_network_twitter), listener));
        rootView.findViewById(R.id.contact_social_instagramView).setOnClickListener(new SocialNetworkClickListener(getString(R.string.social_network_instagram), listener));
        rootView.findViewById(R.id.contact_social_youtubeView).setOnClickListener(new SocialNetworkClickListener(getString(R.string.social_network_youtube), listener));

        return rootView;
    }

    public CallbacksListener getCallbacksListener(){
        return listener;
    }
    /**
     * Replacing the listener after the view exists changes only the phone and email handlers.
     */
    public void setCallbacksListener(CallbacksListener listener){
        this.listener = listener;
    }

    /**
     * Holds one social network URL and the listener given at construction; neither changes
     * afterwards.
     */
    private static class SocialNetworkClickListener implements View.OnClickListener {

        private CallbacksListener listener;
        private String socialNetworkURL;

        public SocialNetworkClickListener(String socialNetworkURL, CallbacksListener listener) {
            this.socialNetworkURL = socialNetworkURL;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped when no listener was captured or the URL resource is empty.
            if(listener != null && !StringUtils.isEmpty(socialNetworkURL)) {
                listener.onSocialNetworkClicked(socialNetworkURL);
            }
        }
    }

}
