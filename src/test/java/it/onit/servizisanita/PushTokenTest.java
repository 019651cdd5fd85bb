/*
 * Tests registering the push token with the backend. MessagingInstanceIDService is told the token
 * changed. After that, each page-finished event in the in-app browser may send the token, but only
 * when the user's session cookie is set, and only until a registration succeeds. A refused or
 * failed registration is tried again on the next page with the same device id. A backend is
 * started before each test and stopped after it.
 */
package it.onit.servizisanita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Backend;
import it.onit.servizisanita.services.MessagingInstanceIDService;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * The retry test replaces this after a restart, so tearDown stops whichever backend is
     * current.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        backend = AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The push host tells the app that its token changed. */
    private static void refreshToken() {
        // startCommand delivers the INSTANCE_ID_EVENT intent as the push host would.
        Robolectric.buildService(MessagingInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    private static void pageFinished(Activity browser) throws InterruptedException {
        WebView web = AppTestSupport.webView(browser);
        // This calls the client's onPageFinished directly. drainBackground then waits for the
        // queued AsyncTasks, so the HTTP call and its result have both run before the asserts.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        AppTestSupport.drainBackground();
    }

    private List<Backend.Device> devices() {
        // These are the devices the backend holds for the user with session "sessione-mario".
        return backend.data.utenti.get("sessione-mario").dispositivi;
    }

    @Test
    public void refreshedTokenIsRegisteredOnceAfterAPageWithTheUserCookie() throws Exception {
        refreshToken();
        Activity browser = AppTestSupport.browser(null, true);
        pageFinished(browser);
        // Without the user cookie, no registration is sent.
        assertTrue(devices().isEmpty());

        AppTestSupport.logIn("sessione-mario");
        pageFinished(browser);
        assertEquals(1, devices().size());
        // The stored token is the one FirebaseInstanceId currently reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), devices().get(0).Token);
        assertEquals(1, devices().get(0).Type);

        devices().clear();
        // After one success, further pages send nothing, so the cleared list stays empty.
        pageFinished(browser);
        assertTrue(devices().isEmpty());
    }

    @Test
    public void refusedOrFailedRegistrationIsRetriedWithTheSameDeviceId() throws Exception {
        refreshToken();
        // The unknown session is refused, and the stopped backend then makes the next attempt
        // fail. Neither attempt counts as done.
        AppTestSupport.logIn("sessione-sconosciuta");
        Activity browser = AppTestSupport.browser(null, true);
        pageFinished(browser);
        backend.stop();
        AppTestSupport.logIn("sessione-mario");
        pageFinished(browser);

        backend = AppTestSupport.startBackend();
        pageFinished(browser);
        assertEquals(1, devices().size());
        String deviceId = devices().get(0).DeviceId;

        // A new token triggers another registration, but it reuses the same DeviceId, so the user
        // still has one entry.
        refreshToken();
        pageFinished(browser);
        assertEquals(1, devices().size());
        assertEquals(deviceId, devices().get(0).DeviceId);
    }
}
