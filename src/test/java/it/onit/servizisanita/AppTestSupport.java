package it.onit.servizisanita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.altbeacon.beacon.BeaconManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import it.onit.servizisanita.data.ConfigurationSingleton;
import it.onit.servizisanita.data.NotificationsSingleton;
import it.onit.servizisanita.data.VirtualAccessSingleton;

/** What the host does for the app under Robolectric: a fresh process, the launcher, the backend. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the app's process-wide singletons, as a new process starts without them. */
    public static void newProcess() throws Exception {
        // the device's clock shows the real time, as the backend's does
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        setField(ConfigurationSingleton.class, null, "current", null);
        setField(NotificationsSingleton.class, null, "current", null);
        VirtualAccessSingleton data = VirtualAccessSingleton.INSTANCE;
        ((List<?>) getField(VirtualAccessSingleton.class, data, "mListeners")).clear();
        data.setLoaded(false);
        data.setTessere(null);
        data.setBeaconUUID(null);
        data.setQRCodeUUID(null);
        data.setUserFullName(null);
        BeaconManager.getInstanceForApplication(context()).removeAllRangeNotifiers();
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** The session cookie that the site sets at login. */
    public static void logIn(String session) {
        CookieManager.getInstance().setCookie(context().getString(R.string.url_base),
                context().getString(R.string.p_user_cookie_name) + "=" + session);
    }

    /** The host grants a runtime permission. */
    public static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Starts the activity that the given one asked for last. */
    public static Activity startNext(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Starts the activity that the intent's component names. */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    public static Backend startBackend() throws Exception {
        return Backend.start(context().getString(R.string.url_base));
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry names. */
    public static Activity launch() throws Exception {
        return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Waits for the tiles of a home screen and lays them all out. */
    public static RecyclerView homeGrid(Activity home) throws InterruptedException {
        RecyclerView grid = home.findViewById(R.id.home_listitem);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        layOut(grid, 4000);
        return grid;
    }

    public static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** The child of a list whose TextView shows the given text. */
    public static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Waits until the AsyncTasks queued so far have run, then runs their results. */
    public static void drainBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("background work did not end");
        }
        idle();
    }

    /** Opens the in-app browser on a URL (null for its home page) and waits for the first load. */
    public static WebServiziSanitaActivity browser(String url, boolean isHome) throws InterruptedException {
        Intent intent = new Intent(context(), WebServiziSanitaActivity.class)
                .putExtra(WebServiziSanitaActivity.EXTRA_URL, url)
                .putExtra(WebServiziSanitaActivity.EXTRA_ISHOME, isHome);
        WebServiziSanitaActivity browser = Robolectric.buildActivity(WebServiziSanitaActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(webView(browser)).getLastLoadedUrl() != null);
        return browser;
    }

    public static WebView webView(Activity browser) {
        return browser.findViewById(R.id.webView1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    public static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
