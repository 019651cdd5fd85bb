/*
 * Exercises WebServiziSanitaActivity under Robolectric by calling its WebViewClient, download
 * listener and menu directly, rather than by loading real pages. Links are checked for how they
 * are split between the current page, a child browser opened for a result, an external viewer and
 * a return to the parent. Back navigation, the offline panel, downloads and the notification badge
 * are checked on single activities. No server is started in this class, so callbacks are fired
 * with chosen arguments and the shadows report what the activity asked for.
 */
package it.onit.servizisanita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.onit.servizisanita.data.NotificationsSingleton;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    /**
     * The page the browser loads first when it is given no URL, and also the link target that
     * sends a child browser back to its parent.
     */
    private static final String HOME = "http://localhost:18080/home";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
    }

    /**
     * Returns the client the activity installed on its WebView, so tests can fire page callbacks
     * without any network.
     */
    private static WebViewClient client(Activity browser) {
        return shadowOf(AppTestSupport.webView(browser)).getWebViewClient();
    }

    @Test
    public void opensItsHomePageWithALoadingDialogUntilThePageFinishes() throws Exception {
        // With no URL the browser loads HOME and shows a loading dialog until the client is told
        // that the page has finished.
        WebServiziSanitaActivity browser = AppTestSupport.browser(null, false);
        WebView web = AppTestSupport.webView(browser);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        client(browser).onPageFinished(web, HOME);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // On finish the activity takes the page's title as its own.
        assertEquals(web.getTitle(), browser.getTitle().toString());
    }

    @Test
    public void linksAreRoutedIntoStacks() throws Exception {
        WebServiziSanitaActivity home = AppTestSupport.browser(HOME, true);
        WebView web = AppTestSupport.webView(home);
        // The site root stays in this web view: returning false lets the WebView load it itself.
        assertFalse(client(home).shouldOverrideUrlLoading(web, "http://localhost:18080/"));

        // A page on the same host is not loaded here. It opens a child browser for a result, with
        // REQUEST_STACK_CODE and the URL as an extra.
        assertTrue(client(home).shouldOverrideUrlLoading(web, "http://localhost:18080/utente/profilo"));
        ShadowActivity.IntentForResult child = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(WebServiziSanitaActivity.REQUEST_STACK_CODE, child.requestCode);
        assertEquals("http://localhost:18080/utente/profilo", child.intent.getStringExtra(WebServiziSanitaActivity.EXTRA_URL));

        // A URL on another host is handed to the system with ACTION_VIEW.
        assertTrue(client(home).shouldOverrideUrlLoading(web, "https://www.example.org/pagina"));
        Intent outside = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/pagina", outside.getDataString());

        // a URL that a child hands back is routed again, here into this stack
        shadowOf(home).receiveResult(child.intent, Activity.RESULT_OK,
                new Intent().putExtra(WebServiziSanitaActivity.EXTRA_URL, "http://localhost:18080/"));
        assertEquals("http://localhost:18080/", shadowOf(web).getLastLoadedUrl());

        // A browser opened on another page finishes when it is sent to HOME and returns that URL
        // to its parent, which routes it as above.
        WebServiziSanitaActivity servizi = AppTestSupport.browser("http://localhost:18080/servizi", false);
        assertTrue(client(servizi).shouldOverrideUrlLoading(AppTestSupport.webView(servizi), HOME));
        assertTrue(servizi.isFinishing());
        assertEquals(HOME, shadowOf(servizi).getResultIntent().getStringExtra(WebServiziSanitaActivity.EXTRA_URL));
    }

    @Test
    public void backAndTheUpArrowGoThroughHistoryThenClose() throws Exception {
        WebServiziSanitaActivity browser = AppTestSupport.browser(HOME, true);
        WebView web = AppTestSupport.webView(browser);
        shadowOf(web).setCanGoBack(true);
        // With history, back and the up arrow each call goBack once, giving 2 calls, and the
        // activity stays open.
        browser.onBackPressed();
        shadowOf(browser).clickMenuItem(android.R.id.home);
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // Without history, back finishes the activity.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void errorsShowTheOfflinePanelAndATapReloads() throws Exception {
        WebServiziSanitaActivity browser = AppTestSupport.browser(HOME, true);
        WebView web = AppTestSupport.webView(browser);
        View offline = browser.findViewById(R.id.no_aviable);

        // A 404 hides the page behind the offline panel, and tapping the panel reloads the WebView
        // once.
        client(browser).onReceivedError(web, 404, "Not Found", HOME);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        offline.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A timeout while a network is available keeps the page shown and hides the panel.
        client(browser).onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", HOME);
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        ConnectivityManager connectivity =
                (ConnectivityManager) browser.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a host lookup failure shows the panel again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client(browser).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        assertEquals(View.VISIBLE, offline.getVisibility());
    }

    @Test
    public void downloadAsksForStorageThenCarriesTheCookies() throws Exception {
        WebServiziSanitaActivity browser = AppTestSupport.browser(HOME, true);
        WebView web = AppTestSupport.webView(browser);
        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        String file = "http://localhost:18080/referti/esame.pdf";

        // Without the storage permission, the first download only asks for it and enqueues
        // nothing.
        shadowOf(web).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        AppTestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppTestSupport.logIn("sessione-mario");
        // After the grant and a login, the same callback enqueues one request that carries the
        // session cookie, named as Backend.SESSION_COOKIE, with the logged-in session as its
        // value.
        shadowOf(web).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getRequestHeaders()
                .contains(new Pair<>("Cookie", "SessioneUtente=sessione-mario")));
        assertEquals("File in scaricamento", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badgeShowsTheUnreadCountAndATapOpensTheNotifications() throws Exception {
        WebServiziSanitaActivity browser = AppTestSupport.browser(HOME, true);
        Toolbar toolbar = browser.findViewById(R.id.toolbar);
        View badge = toolbar.getMenu().findItem(R.id.action_notifications).getActionView();
        TextView count = badge.findViewById(R.id.badge_textView);
        assertEquals(View.GONE, count.getVisibility());

        // Two added notifications show 2 on the badge once the main looper has run.
        NotificationsSingleton.getCurrent(browser).add();
        NotificationsSingleton.getCurrent(browser).add();
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());

        // Tapping the badge zeroes the count, hides the number and opens the notifications page.
        badge.findViewById(R.id.badge_icon_button).performClick();
        AppTestSupport.idle();
        assertEquals(0, NotificationsSingleton.getCurrent(browser).getCount());
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(AppTestSupport.context().getString(R.string.url_notifications),
                shadowOf(browser).getNextStartedActivity().getStringExtra(WebServiziSanitaActivity.EXTRA_URL));

        // R.id.home is the app's own menu id here, not the android.R.id.home used for the up
        // arrow, and clicking it finishes the browser.
        shadowOf(browser).clickMenuItem(R.id.home);
        assertTrue(browser.isFinishing());
    }
}
