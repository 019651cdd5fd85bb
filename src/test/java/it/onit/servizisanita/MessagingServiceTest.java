/*
 * Tests how MessagingService turns push messages into notifications. The payload is JSON under
 * "custom", with an object "a" holding Title, Message, Tipo and an optional id or Link. Each
 * notification's content intent shows which page it opens, and NotificationsSingleton's count
 * shows whether the message raised the badge. Each test starts from cleared singletons and a fresh
 * service.
 */
package it.onit.servizisanita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.onit.servizisanita.data.NotificationsSingleton;
import it.onit.servizisanita.services.MessagingService;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private MessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        service = Robolectric.setupService(MessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The push host delivers a message whose "custom" entry holds the payload. Deliveries come at
     * distinct moments, as the app numbers its notifications by the millisecond.
     */
    private void receive(String custom) throws InterruptedException {
        // Notifications sharing an id replace each other, so two deliveries in the same
        // millisecond would leave openedUrl unable to find the earlier title.
        Thread.sleep(2);
        Bundle data = new Bundle();
        // A null argument sends a message with no "custom" entry at all.
        if (custom != null) {
            data.putString("custom", custom);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** The page that the notification with this title opens. */
    private String openedUrl(String title) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                // getSavedIntent unwraps the PendingIntent to the Intent it will launch.
                Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
                assertEquals(WebServiziSanitaActivity.class.getName(), intent.getComponent().getClassName());
                return intent.getStringExtra(WebServiziSanitaActivity.EXTRA_URL);
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void messagesOpenTheirPagesAndGenericOnesRaiseTheBadge() throws Exception {
        // The "default" channel already exists once the service has been created.
        assertNotNull(notifications.getNotificationChannel("default"));

        receive("{\"a\":{\"Title\":\"Notizia\",\"Message\":\"Nuovi orari\",\"Tipo\":\"TIPO_NEWS\",\"IdNews\":\"5\"}}");
        // A news message with IdNews opens api/news with that id.
        assertEquals("http://localhost:18080/api/news?id=5", openedUrl("Notizia"));

        receive("{\"a\":{\"Title\":\"Promemoria\",\"Message\":\"Domani\",\"Tipo\":\"TIPO_APPUNTAMENTO\",\"IdAppuntamento\":\"A 7/8\"}}");
        // The id is URL-encoded: "A 7/8" becomes A%207%2F8. Appointment reminders leave the count
        // at 0.
        assertEquals("http://localhost:18080/api/AppuntamentoVaccinale?id=A%207%2F8", openedUrl("Promemoria"));
        assertEquals(0, NotificationsSingleton.getCurrent(service).getCount());

        // A generic message resolves its relative Link against the base address, and only this
        // type raises the count, here to 1.
        receive("{\"a\":{\"Title\":\"Avviso\",\"Message\":\"Referto pronto\",\"Tipo\":\"ALTRO\",\"Link\":\"notifiche/42\"}}");
        assertEquals("http://localhost:18080/notifiche/42", openedUrl("Avviso"));
        assertEquals(1, NotificationsSingleton.getCurrent(service).getCount());
    }

    @Test
    public void messagesWithoutIdOrLinkOpenTheListPages() throws Exception {
        // Without an id or link, each type falls back to its list page: news to /news,
        // appointments to /servizi, other messages to /notifiche.
        receive("{\"a\":{\"Title\":\"Notizia\",\"Message\":\"senza id\",\"Tipo\":\"TIPO_NEWS\"}}");
        assertEquals("http://localhost:18080/news", openedUrl("Notizia"));
        receive("{\"a\":{\"Title\":\"Promemoria\",\"Message\":\"senza id\",\"Tipo\":\"TIPO_APPUNTAMENTO\"}}");
        assertEquals("http://localhost:18080/servizi", openedUrl("Promemoria"));
        receive("{\"a\":{\"Title\":\"Avviso\",\"Message\":\"senza link\",\"Tipo\":\"ALTRO\"}}");
        assertEquals("http://localhost:18080/notifiche", openedUrl("Avviso"));
        assertEquals(1, NotificationsSingleton.getCurrent(service).getCount());
    }

    @Test
    public void malformedPayloadsShowNothing() throws Exception {
        // A missing payload, non-JSON text and a message without Title all show nothing and leave
        // the count at 0.
        receive(null);
        receive("non json");
        receive("{\"a\":{\"Message\":\"senza titolo\",\"Tipo\":\"ALTRO\",\"Link\":\"notifiche\"}}");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, NotificationsSingleton.getCurrent(service).getCount());
    }
}
