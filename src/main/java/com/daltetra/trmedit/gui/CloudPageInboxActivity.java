/*
 * Lists Marketing Cloud inbox messages in a RecyclerView and passes the chosen page's URL to a
 * CallbacksListener. The adapter starts with an empty list. Once the SDK is ready, the list is
 * replaced with the inbox manager's messages and redrawn. A tap on an unread message first marks
 * it read through the SDK and then reports its URL. A long press deletes the message, reloads the
 * list and also reports the URL. The host must call setCallbacksListener for taps to do anything.
 */
package com.daltetra.trmedit.gui;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daltetra.trmedit.R;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;

import java.util.ArrayList;
import java.util.List;

public class CloudPageInboxActivity extends Fragment {

    // *** CONSTANTS ***
    public static final String TAG = "__CLOUD_PAGE_ACTIVITY";
    private Viewholder holder;
    private MyCloudPageListAdapter cloudPageListAdapter;
    // *** ATTRIBUTES ***
    private CallbacksListener listener;

    /**
     * Constructor.
     *
     */
    public CloudPageInboxActivity()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedState)
    {
        View cloudPageInboxView;

        cloudPageInboxView = inflator.inflate(R.layout.cloudpage_inbox_layout, container, false);

        // An empty list lets the RecyclerView show zero rows until the SDK callback supplies the
        // real messages.
        cloudPageListAdapter= new MyCloudPageListAdapter(new ArrayList<InboxMessage>());
        // The helper infers the view type from this assignment, and the list id is the platform's
        // android.R.id.list.
        RecyclerView recyclerView = findViewById(cloudPageInboxView, android.R.id.list);
        LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(cloudPageListAdapter);
        // The callback may run after onCreateView returns, so the adapter must already be attached
        // for the refresh to show.
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(@NonNull MarketingCloudSdk sdk) {
                InboxMessageManager manager = sdk.getInboxMessageManager();
                // The adapter's whole list reference is swapped for the manager's list, so the
                // full notifyDataSetChanged below is needed.
                cloudPageListAdapter.setInboxMessages(manager.getMessages());
                cloudPageListAdapter.notifyDataSetChanged();
            }
        });

        return cloudPageInboxView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    public CallbacksListener getCallbacksListener()
    {
        return listener;
    }

    public void setCallbacksListener(CallbacksListener listener)
    {
        this.listener = listener;
    }

    /**
     * The return type is chosen by the assignment target. A view of a different class fails with
     * ClassCastException where the result is assigned.
     */
    private <THolder extends View> THolder findViewById(View parentView, int holderResource)
    {
        return parentView.findViewById(holderResource);
    }

    private class Viewholder
    {

        // *** Attributes of sub-views ***
        public ListView cloudPageListView;
    }

    private class MyCloudPageListAdapter extends RecyclerView.Adapter<MyCloudPageListAdapter.MyViewHolder> {
        /**
         * Holds the rows read by getItemCount and onBindViewHolder, and is replaced as a whole by
         * setInboxMessages rather than edited in place.
         */
        private List<InboxMessage> mDataset;

        /**
         * Only stores the reference, so callers must call notifyDataSetChanged afterwards for the
         * rows to update.
         */
        public void setInboxMessages(List<InboxMessage> messages)
        {
            this.mDataset = messages;
        }
        /**
         * Caches the row's subject, icon and time views so binding a recycled row needs no new
         * lookups.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView subject;
            ImageView icon;
            TextView time;
            public MyViewHolder(View v) {
                super(v);
                view = v;
                subject = (TextView) view.findViewById(R.id.cloudpageSubject);
                icon = (ImageView) view.findViewById(R.id.readUnreadIcon);
                time = (TextView) view.findViewById(R.id.timeTextView);
            }
        }

        public MyCloudPageListAdapter(List<InboxMessage>  myDataset) {
            mDataset = myDataset;
        }

        @Override
        public MyCloudPageListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cloudpage_list_item, parent, false);
            return new MyCloudPageListAdapter.MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyCloudPageListAdapter.MyViewHolder holder, final int position) {
            // position must be below mDataset.size(), which getItemCount guarantees for the list
            // in place when binding happens.
            InboxMessage item = mDataset.get(position);
            if(item.read())
                holder.icon.setImageResource(R.drawable.mail);
            else
                holder.icon.setImageResource(R.drawable.mail);
            holder.subject.setText(item.subject());
            // Uses a month abbreviation, a two-digit day, a four-digit year and a 12-hour clock
            // with an AM/PM marker, taken from the message's UTC start date.
            holder.time.setText(android.text.format.DateFormat.format("MMM dd yyyy - hh:mm a", item.startDateUtc()));
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a listener the tap does nothing, and the message is not marked read
                    // either.
                    if(listener != null){
                        // The position captured at bind time is used to look the message up again
                        // from the current list when the tap happens.
                        final InboxMessage item = mDataset.get(position);
                        if(item.read()){
                            listener.onPageCloudSelected(item.url());
                        } else {
                            // Marking the message read and notifying the listener both wait for
                            // the SDK, so the message is read before navigation starts.
                            MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                                @Override public void ready(@NonNull MarketingCloudSdk sdk) {
                                    InboxMessageManager manager = sdk.getInboxMessageManager();
                                    manager.setMessageRead(item);
                                    listener.onPageCloudSelected(item.url());
                                }
                            });
                        }
                    }
                }
            });

            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Unlike a tap, a long press deletes the message even when no listener is set.
                    final InboxMessage item = mDataset.get(position);
                    MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                        @Override public void ready(@NonNull MarketingCloudSdk sdk) {
                            InboxMessageManager manager = sdk.getInboxMessageManager();
                            manager.deleteMessage(item);
                            // After the delete, the list is fetched again from the manager so that
                            // the removed row disappears on refresh.
                            MyCloudPageListAdapter.this.setInboxMessages(manager.getMessages());
                            MyCloudPageListAdapter.this.notifyDataSetChanged();
                            // The listener still receives the URL of the message that was just
                            // deleted.
                            if (listener != null) {
                                listener.onPageCloudSelected(item.url());
                            }
                        }
                    });
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the SDK callback runs, because the adapter starts with an empty
            // list.
            return mDataset.size();
        }
    }

    /**
     * A callback interface notified when a cloud page is selected in this fragment.
     */
    public interface CallbacksListener
    {

        /**
         * Receives the URL of the inbox message that was tapped or long-pressed.
         */
        public void onPageCloudSelected(String uri);

    }

}
