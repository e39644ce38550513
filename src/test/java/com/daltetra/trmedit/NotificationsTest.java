/*
 * Exercises the notification inbox and push notifications of the Marketing Cloud SDK classes from
 * the app's side. Messages delivered to InboxMessageManager must appear in the drawer's
 * notification list and open their cloud page when tapped. A posted notification's content intent
 * must open its page and record a page view. Messages are cleared before each test. openInbox,
 * subjects, shownUrl and closePage hold the UI steps the tests share, and outcomes are read from
 * Robolectric shadows.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daltetra.trmedit.gui.CloudPageActivity;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The notification inbox and its cloud pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    private final AppHost host = new AppHost();

    @Before
    public void emptyInbox() {
        // the stand-in's inbox lives as long as the process, as the SDK's store outlives the app
        InboxMessageManager inbox = new InboxMessageManager();
        // Clearing in a @Before keeps messages delivered by one test out of the next test's list
        // and its expected order.
        inbox.getMessages().forEach(inbox::deleteMessage);
    }

    @Test
    public void inboxListsOpensMarksAndDeletesArrivedMessages() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        InboxMessage offer = new InboxMessage("m1", "Oferta de verano", "https://pages.example.com/verano", new Date());
        // The two messages are delivered in this order, and their subjects are expected in the
        // same order in the list.
        InboxMessageManager.deliver(offer);
        InboxMessageManager.deliver(new InboxMessage("m2", "Nueva ruta", "https://pages.example.com/ruta", new Date()));

        RecyclerView list = openInbox(home);
        AppHost.show(home);
        assertEquals(List.of("Oferta de verano", "Nueva ruta"), subjects(list));

        list.getChildAt(0).performClick();
        CloudPageActivity page = host.next(CloudPageActivity.class);
        assertEquals("https://pages.example.com/verano", shownUrl(page));
        // Opening a message with a tap must mark it read.
        assertTrue(offer.read());
        closePage(page);

        // A long press on the second row also opens its page. Once that page is closed and the
        // inbox is reopened, only the first message is still listed.
        list.getChildAt(1).performLongClick();
        assertEquals("https://pages.example.com/ruta", shownUrl(host.next(CloudPageActivity.class)));
        closePage(host.top());

        // Back is pressed and frames run before the inbox is reached again through the drawer, so
        // the list checked below is a freshly opened one.
        home.onBackPressed();
        AppHost.frames(home);
        assertEquals(List.of("Oferta de verano"), subjects(openInbox(home)));
    }

    @Test
    public void tappedPushOpensItsCloudPage() throws Exception {
        host.launch(SplashActivity.class);
        AppHost.idle();
        NotificationManager.notify(AppHost.app(), new NotificationMessage("Tu viaje", "https://pages.example.com/viaje"));
        List<Notification> posted = shadowOf(AppHost.app().getSystemService(android.app.NotificationManager.class))
                .getAllNotifications();
        // Exactly one notification must be posted, which makes index 0 below the one just sent.
        assertEquals(1, posted.size());

        posted.get(0).contentIntent.send();
        CloudPageActivity page = host.next(CloudPageActivity.class);
        AppHost.show(page);
        assertEquals("https://pages.example.com/viaje", shownUrl(page));
        List<AnalyticsManager.PageView> views = MarketingCloudSdk.getInstance().getAnalyticsManager().getPageViews();
        // The last page view the analytics manager recorded must be the page the notification
        // opened.
        assertEquals("https://pages.example.com/viaje", views.get(views.size() - 1).url);
    }

    /** Drawer → notification centre. */
    private static RecyclerView openInbox(HomeBreakdownActivity home) {
        ((ViewGroup) home.findViewById(R.id.action_bar_leftContainer)).getChildAt(0).performClick();
        AppHost.frames(home);
        AppHost.tap(home, R.id.home_drawer_notifications);
        AppHost.frames(home);
        return home.findViewById(android.R.id.list);
    }

    private static List<String> subjects(RecyclerView list) {
        List<String> subjects = new ArrayList<>();
        // Only rows the RecyclerView has laid out as children are read, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            subjects.add(((TextView) list.getChildAt(i).findViewById(R.id.cloudpageSubject)).getText().toString());
        }
        return subjects;
    }

    /** The address the page's web view was given (Robolectric's web view loads nothing). */
    private static String shownUrl(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview_cloudpage)).getLastLoadedUrl();
    }

    /** The page's back button, then the screen below comes back up. */
    private void closePage(Activity page) {
        ((ViewGroup) page.findViewById(R.id.action_bar_leftContainer)).getChildAt(0).performClick();
        assertTrue(page.isFinishing());
        host.back();
    }
}
