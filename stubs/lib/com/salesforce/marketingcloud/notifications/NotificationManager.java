// Stand-in for the Marketing Cloud SDK's NotificationManager: posts an arriving push, builds its notification, reads the message back from its intent.
package com.salesforce.marketingcloud.notifications;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;

public final class NotificationManager {

    private static final String EXTRA_MESSAGE = "com.salesforce.marketingcloud.notifications.MESSAGE";
    private static final String CHANNEL_ID = "marketing_cloud";

    private NotificationManager() {
    }

    /** The message put in the intent by setupNotificationBuilder's content intent, or null. */
    public static NotificationMessage extractMessage(Intent intent) {
        Object message = intent == null ? null : intent.getSerializableExtra(EXTRA_MESSAGE);
        return message instanceof NotificationMessage ? (NotificationMessage) message : null;
    }

    /** The stand-in's entry for an arriving push: posts the notification setupNotificationBuilder builds. */
    public static void notify(Context context, NotificationMessage message) {
        context.getSystemService(android.app.NotificationManager.class)
                .notify(message.hashCode(), setupNotificationBuilder(context, message).build());
    }

    /** Tapping the notification opens the configured cloud page recipient with the message in its intent. */
    public static NotificationCompat.Builder setupNotificationBuilder(Context context, NotificationMessage message) {
        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        MarketingCloudConfig config = sdk == null ? null : sdk.getMarketingCloudConfig();
        if (Build.VERSION.SDK_INT >= 26) {
            String name = config == null || config.notificationChannelName() == null ? CHANNEL_ID : config.notificationChannelName();
            context.getSystemService(android.app.NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, name, android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message.alert())
                .setAutoCancel(true);
        if (config != null) {
            builder.setSmallIcon(config.notificationSmallIconResId());
            if (config.cloudPagesEnabled() && config.cloudPageRecipient() != null && message.url() != null) {
                Intent intent = new Intent(context, config.cloudPageRecipient()).putExtra(EXTRA_MESSAGE, message)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.setContentIntent(PendingIntent.getActivity(context, message.hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        return builder;
    }

    public interface NotificationBuilder {
        NotificationCompat.Builder setupNotificationBuilder(Context context, NotificationMessage message);
    }
}
