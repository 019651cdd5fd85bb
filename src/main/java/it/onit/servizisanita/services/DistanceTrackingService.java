/*
 * Bound Android service that measures distance travelled with GPS until a target is reached, with
 * an optional warm-up phase that waits for an accurate fix. Clients bind through LocalBinder,
 * register a TrackingNotificationsListener, may call startGpsRefine to learn when accuracy is good
 * or a timeout passed, then call startTracking. TrackerLocationListener adds up distances between
 * accepted fixes into currentDistance and calls targetReached when the target is met.
 * GpsReadyListener and its main-looper timer drive the warm-up. Both listeners read and write the
 * service's public fields directly.
 */
package it.onit.servizisanita.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import it.onit.servizisanita.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

public class DistanceTrackingService extends Service {

    /**
     * Set from a boolean resource in onCreate; when true, every GPS fix is appended as JSON to a
     * file on external storage.
     */
    private boolean logRequired = false;

    public LocationManager locationManager;
    public TrackerLocationListener locationListener;
    public GpsReadyListener gpsReadyListener;

    /**
     * Target in metres, compared against currentDistance, which sums Location.distanceTo results.
     */
    public int targetDistance;
    /**
     * True only from a permitted startTracking until targetReached or stopTracking; fixes that
     * arrive while it is false are logged but not counted.
     */
    public boolean isRunning;
    public float currentDistance;
    /**
     * startDate and endDate feed getTimeSeconds; within a run, endDate is set by whichever of
     * targetReached or stopTracking runs first.
     */
    public Date startDate;
    public Date endDate;
    public boolean reachFineLocation;

    private final IBinder mBinder = new LocalBinder();

    private ArrayList<TrackingNotificationsListener> listeners;

    @Override
    public void onCreate() {
        listeners = new ArrayList<>();
        locationListener = new TrackerLocationListener();
        gpsReadyListener = new GpsReadyListener();
        isRunning = false;
        reachFineLocation = false;

        logRequired = getResources().getBoolean(R.bool.p_gps_tracker_log);
    }

    public void addTrackingNotificationsListener(TrackingNotificationsListener listener) {
        listeners.add(listener);
    }

    public void removeTrackingNotificationsListener(TrackingNotificationsListener listener) {
        listeners.remove(listener);
    }

    public class LocalBinder extends Binder {
        public DistanceTrackingService getService() {
            return DistanceTrackingService.this;
        }
    }

    /**
     * Needs fine or coarse location permission, or returns without any callback. Cancels any
     * earlier warm-up listener and timer, clears readySet and asks for GPS fixes with no minimum
     * time or distance. Listeners then get onGpsReady(false) on the first fix with accuracy of 12
     * m or better, or onGpsReady(true) after refineTimeoutSeconds if no such fix came.
     */
    public void startGpsRefine(int refineTimeoutSeconds) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //senza permessi di localizzazione non si avvia
            return;
        }

        if (locationManager == null)
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        stopGpsRefine();

        // Cleared before registering so the first good fix of this warm-up is reported.
        gpsReadyListener.readySet = false;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsReadyListener);
        gpsReadyListener.startTimer(refineTimeoutSeconds);
    }

    /**
     * Needs locationManager to be assigned already, which happens in startGpsRefine or
     * startTracking after the permission check.
     */
    public void stopGpsRefine() {
        gpsReadyListener.stopTimer();
        locationManager.removeUpdates(gpsReadyListener);
    }

    public void notifyGpsReady() {
        notifyListenerGpsReady(false);
    }

    public void gpsRefineTimeout() {
        notifyListenerGpsReady(true);
    }

    /**
     * Run state is reset before the permission check. Without permission the fields describe a
     * fresh run, isRunning stays false and no onTrackingStart is sent.
     */
    public void startTracking(int targetDistance) {
        this.targetDistance = targetDistance;

        startDate = new Date();
        currentDistance = 0;
        locationListener.lastLocation = null;
        endDate = null;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //senza permessi di localizzazione non si avvia
            return;
        }

        if (locationManager == null)
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Warm-up listener and its timer are dropped, so no timeout is reported while tracking.
        stopGpsRefine();
        // Dropping an earlier registration keeps repeated calls from counting each fix twice.
        locationManager.removeUpdates(locationListener);

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        isRunning = true;
        notifyListenerStart();
    }

    /**
     * Called once currentDistance reaches targetDistance. It stops GPS but, unlike stopTracking,
     * leaves the service running, and it fixes endDate so getTimeSeconds stops growing.
     */
    public void targetReached() {
        locationManager.removeUpdates(locationListener);
        this.isRunning = false;
        if (endDate == null)
            endDate = new Date();
        this.ring();
    }

    /**
     * Stops GPS and the service; keeps any endDate already set by targetReached.
     */
    public void stopTracking() {
        locationManager.removeUpdates(locationListener);
        this.isRunning = false;
        if (endDate == null)
            endDate = new Date();
        this.stopSelf();
    }

    public void ring() {
        //Hook per suonare in caso di tappa raggiunta
    }

    /**
     * Seconds from startDate to endDate, or to now while endDate is null; -1 before any
     * startTracking. For example, a start at 10:00:00 and end at 10:02:05.900 gives 125, because
     * integer division truncates.
     */
    public int getTimeSeconds() {
        if (startDate == null)
            return -1;

        Date actEndDate = endDate != null ? endDate : new Date();
        // abs keeps the result non-negative even if the wall clock moved backwards.
        long dateDiffMillis = Math.abs(actEndDate.getTime() - startDate.getTime());

        return (int) (dateDiffMillis / 1000);
    }

    public class TrackerLocationListener implements LocationListener {

        private static final int POOR_ACCURACY = 6;//metri
        private static final int VERY_POOR_ACCURACY = 15;//metri
        private static final int POOR_ACCURACY_INVALID_LOCATIONS_ACCEPTED = 6;

        /**
         * Counts rejected fixes since the last accepted one and returns to zero on each accepted
         * fix.
         */
        public int consecutiveInvalidLocations = 0;
        /**
         * Null at the start of a run, so the first accepted fix only sets the starting point and
         * adds no distance.
         */
        public Location lastLocation;

        /**
         * Every fix is logged first, even when not running or rejected. With fixes 4 m apart and a
         * target of 10, the first accepted fix is the starting point, then the total goes 4, 8,
         * 12; the third step calls targetReached, and notifyListenerUpdate still fires for that
         * fix.
         */
        @Override
        public void onLocationChanged(Location location) {

            log(new TrackerLocationLog(location, this.lastLocation));

            if (DistanceTrackingService.this.isRunning) {
                if (isValidLocation(location, consecutiveInvalidLocations)) {
                    consecutiveInvalidLocations = 0;
                    if (this.lastLocation != null) {
                        DistanceTrackingService.this.currentDistance += this.lastLocation.distanceTo(location);
                        if (DistanceTrackingService.this.currentDistance >= DistanceTrackingService.this.targetDistance) {
                            DistanceTrackingService.this.targetReached();
                        }
                        notifyListenerUpdate();
                    }
                    this.lastLocation = location;
                }
                else {
                    consecutiveInvalidLocations += 1;
                }
            }
        }

        /**
         * Accuracy under 6 m is accepted at once. Accuracy from 6 m to under 15 m is accepted only
         * after more than 6 consecutive rejections: a 10 m fix is rejected while the count is 0 to
         * 6 and accepted at 7. A null fix, or accuracy of 15 m or worse, is always rejected.
         */
        private boolean isValidLocation(Location currLoc, int tentativiFinoAOra) {
            return currLoc != null && (currLoc.getAccuracy() < POOR_ACCURACY || (currLoc.getAccuracy() < VERY_POOR_ACCURACY && tentativiFinoAOra > POOR_ACCURACY_INVALID_LOCATIONS_ACCEPTED));
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Creates the folder and file as needed. Any failure is printed and ignored, so logging
         * never interrupts tracking.
         */
        private void log(TrackerLocationLog actTrackerLog) {

            if (!logRequired)
                return;

            try {
                String path = Environment.getExternalStorageDirectory().getPath() + "/s2aLogs";

                File folder = new File(path);
                if (!folder.exists())
                    folder.mkdirs();

                File logFile = new File(folder, "s2aTrackerLog.txt");
                if (!logFile.exists())
                    logFile.createNewFile();
                // Append mode keeps earlier entries; closing the writer also closes fOut.
                FileOutputStream fOut = new FileOutputStream(logFile, true);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                try {
                    myOutWriter.append(new Gson().toJson(actTrackerLog));
                }
                finally {
                    myOutWriter.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Warm-up listener: the first fix of 12 m or better sends onGpsReady(false) once per
     * startGpsRefine, and the timer sends onGpsReady(true) only if no such fix came first.
     */
    public class GpsReadyListener implements LocationListener {

        private Handler handler;
        /**
         * Once set, it blocks both a second ready notice and the timeout notice; the timer is not
         * cancelled but checks this flag.
         */
        private boolean readySet = false;
        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("GpsRafine", "timer timeout!");
                if (!readySet)
                    DistanceTrackingService.this.gpsRefineTimeout();
            }
        };

        /**
         * The Handler is created once on the main looper, so the timeout runs there. Any pending
         * timeout is removed, so only the latest countdown stays; for example, 30 seconds posts a
         * 30000 ms delay.
         */
        public void startTimer(int refineTimeoutSeconds) {
            if (handler == null)
                handler = new Handler(DistanceTrackingService.this.getMainLooper());
            else
                handler.removeCallbacks(timeoutRunnable);

            Log.d("GpsRafine", "timer start!");
            handler.postDelayed(timeoutRunnable, refineTimeoutSeconds * 1000);
        }

        /**
         * Leaves things as they are when no timer was ever started.
         */
        public void stopTimer() {
            if (handler != null)
                handler.removeCallbacks(timeoutRunnable);

            Log.d("GpsRafine", "timer stop!");
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d("GpsRafine", "location accuracy: " + location.getAccuracy());
            if (!readySet && location.getAccuracy() <= 12)//soglia di accuratezza in metri
            {
                notifyGpsReady();
                readySet = true;
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    /**
     * Listeners are called in registration order on the caller's thread.
     */
    private void notifyListenerGpsReady(boolean timeOutReached) {
        for (TrackingNotificationsListener listener : listeners)
            listener.onGpsReady(timeOutReached);
    }

    private void notifyListenerStart() {
        for (TrackingNotificationsListener listener : listeners)
            listener.onTrackingStart();
    }

    private void notifyListenerUpdate() {
        for (TrackingNotificationsListener listener : listeners)
            listener.onUpdate();
    }


    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // GPS updates and the refine timer end with the service.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            stopGpsRefine();
        }
        super.onDestroy();
    }

    /**
     * Record of one fix for the debug log: the time, elapsed seconds, whole metres so far (12.9
     * becomes 12), and the new and previous points. A point stays null when its Location is null.
     */
    public class TrackerLocationLog {

        public Date date;

        public Point loc;
        public Point oldLoc;

        public int met;
        public int sec;

        public TrackerLocationLog(Location newLocation, Location oldLocation) {
            date = new Date();
            sec = getTimeSeconds();
            met = (int) currentDistance;

            if (newLocation != null)
                loc = new Point(newLocation);
            if (oldLocation != null)
                oldLoc = new Point(oldLocation);
        }

        public class Point {

            public double lat;
            public double lon;
            public double accuracy;
            public String provider;

            public Point(Location actualLocation) {

                lat = actualLocation.getLatitude();
                lon = actualLocation.getLongitude();
                provider = actualLocation.getProvider();
                accuracy = actualLocation.getAccuracy();
            }
        }
    }

    /**
     * onGpsReady(true) means the warm-up timed out without a fix of 12 m or better. onUpdate fires
     * after each counted distance step, including the one that reaches the target.
     */
    public interface TrackingNotificationsListener {

        public void onTrackingStart();

        public void onGpsReady(boolean timeOutReached);

        public void onUpdate();
    }


}
