/*
 * Tests DistanceTrackingService on its own and through the JavaScript bridge that the in-app
 * browser registers as nativeTracker. Fixes are fed through the shadow LocationManager and the
 * main looper is idled afterwards, so the service's listeners and the page scripts have run before
 * the asserts. Each test gets a new service after newProcess. The tests read its public fields
 * isRunning, targetDistance and currentDistance directly.
 */
package it.onit.servizisanita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import android.os.Looper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.onit.servizisanita.services.DistanceTrackingService;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

    /**
     * This is built in setUp; the bridge test also binds the browser to this same instance.
     */
    private DistanceTrackingService service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        service = Robolectric.setupService(DistanceTrackingService.class);
    }

    /** A GPS fix the given metres north of the start, with the given accuracy. */
    private static Location fix(double metresNorth, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111,195 m, so 40 m north adds about 0.00036 degrees
        // and distances between fixes come out in whole metres.
        location.setLatitude(41.9 + metresNorth / 111_195.0);
        location.setLongitude(12.5);
        location.setAccuracy(accuracy);
        // Each fix carries the current time, so it is as fresh as a real one.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void receive(Location... fixes) {
        LocationManager manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        for (Location location : fixes) {
            // simulateLocation hands the fix to every listener registered with the manager, in the
            // order given.
            shadowOf(manager).simulateLocation(location);
        }
        AppTestSupport.idle();
    }

    @Test
    public void pageBridgeStartsTrackingReportsProgressAndStops() throws Exception {
        WebServiziSanitaActivity browser = AppTestSupport.browser("http://localhost:18080/servizi", true);
        // Binding from the page returns this service's binder, so what the page starts is what the
        // test inspects.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(browser, DistanceTrackingService.class), service.onBind(null));
        WebServiziSanitaActivity.WebViewJavaScriptTrackerInterface tracker =
                (WebServiziSanitaActivity.WebViewJavaScriptTrackerInterface)
                        shadowOf(AppTestSupport.webView(browser)).getJavascriptInterface("nativeTracker");
        tracker.makeToast("Ciao");
        assertEquals("Ciao", ShadowToast.getTextOfLatestToast());

        tracker.startGpsTracker(500, "app.tracker.onProgress");
        // startGpsTracker asks for fine location first. A denial is answered by running
        // notifyMissingGpsPermission on the page.
        ShadowActivity.PermissionsRequest request = shadowOf(browser).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        browser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AppTestSupport.idle();
        assertEquals("notifyMissingGpsPermission()", lastScript(browser));

        // The shadow must really hold the permission before the grant is reported, or the service
        // could not register for updates.
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        browser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppTestSupport.idle();
        assertTrue(service.isRunning);
        assertEquals(500, service.targetDistance);
        assertEquals("notifyTrackerStarted()", lastScript(browser));

        // a name that is not a plain or dotted identifier keeps the previous callback
        tracker.startGpsTracker(500, "f();x");
        AppTestSupport.idle();
        // Two 3 m fixes 40 m apart add 40 m. The callback named at the first start is still used,
        // because the invalid name was rejected.
        receive(fix(0, 3), fix(40, 3));
        assertEquals("app.tracker.onProgress(" + (int) service.currentDistance + ", 0);", lastScript(browser));
        assertEquals(40, service.currentDistance, 0.5);

        // Stopping through the bridge clears isRunning on the bound service.
        tracker.stopGpsTracker();
        assertFalse(service.isRunning);

        tracker.startGpsRefine(5);
        AppTestSupport.idle();
        // An 8 m fix during refine reports ready with false, meaning the timeout was not reached.
        receive(fix(0, 8));
        assertEquals("notifyGpsReady(false)", lastScript(browser));

        // the destroyed page lets go of the service
        browser.recreate();
        AppTestSupport.idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    private static String lastScript(WebServiziSanitaActivity browser) {
        return shadowOf(AppTestSupport.webView(browser)).getLastEvaluatedJavascript();
    }

    @Test
    public void distanceSumsFixesByAccuracyUpToTheTarget() {
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The elapsed time is -1 before any tracking has started.
        assertEquals(-1, service.getTimeSeconds());
        service.startTracking(100);
        // Both fixes are accurate enough, so 0 to 30 m counts in full.
        receive(fix(0, 3), fix(30, 5));
        assertEquals(30, service.currentDistance, 0.5);

        // 6 to 15 m fixes count only after more than six rejected ones in a row
        for (int i = 0; i < 6; i++) {
            receive(fix(60, 10));
        }
        // This is the seventh rejected fix in a row, and the distance is still 30 m.
        receive(fix(60, 20));
        assertEquals(30, service.currentDistance, 0.5);
        // With more than six rejections behind it, a 10 m fix now counts: 30 + (60 − 30) = 60.
        receive(fix(60, 10));
        assertEquals(60, service.currentDistance, 0.5);

        // Reaching 110 m passes the 100 m target, so tracking stops. The 110 is kept, not cut to
        // 100, and the fix at 200 m is ignored.
        receive(fix(110, 3));
        assertEquals(110, service.currentDistance, 0.5);
        assertFalse(service.isRunning);
        receive(fix(200, 3));
        assertEquals(110, service.currentDistance, 0.5);
        assertTrue(service.getTimeSeconds() >= 0);
    }

    @Test
    public void refineReportsAGoodFixOrTheTimeout() {
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Boolean> reports = new ArrayList<>();
        // Only onGpsReady records anything; its flag says whether the timeout fired.
        service.addTrackingNotificationsListener(new DistanceTrackingService.TrackingNotificationsListener() {
            @Override public void onTrackingStart() { }
            @Override public void onGpsReady(boolean timeOutReached) { reports.add(timeOutReached); }
            @Override public void onUpdate() { }
        });
        service.startGpsRefine(5);
        // The 3 m fix ends the refine with false. Idling past the timeout afterwards adds no
        // second report.
        receive(fix(0, 20), fix(0, 12), fix(0, 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of(false), reports);

        service.startGpsRefine(5);
        // With only a 20 m fix, the 6 s of looper time lets the timeout fire, which reports true.
        receive(fix(0, 20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of(false, true), reports);
    }

    @Test
    public void fixesAreLoggedWhenTheLogIsOn() throws Exception {
        AppTestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // logRequired is private, so reflection turns on the file log.
        AppTestSupport.setField(DistanceTrackingService.class, service, "logRequired", true);
        service.startTracking(100);
        receive(fix(0, 3));
        // Each fix is written as JSON to this file under external storage.
        File log = new File(Environment.getExternalStorageDirectory(), "s2aLogs/s2aTrackerLog.txt");
        assertTrue(Files.readString(log.toPath()).contains("\"accuracy\":3.0"));
    }
}
