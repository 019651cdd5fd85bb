/*
 * Hosts a web portal in a WebView and routes every URL it navigates to by the internal-links
 * configuration: links in the current stack load in place, links in another stack go to a child
 * instance started for a result or back to the calling instance, and all others open in an
 * external viewer. Pages reach a GPS distance tracker through a JavaScript bridge, which checks
 * runtime permissions, binds DistanceTrackingService on first use and pushes progress back by
 * evaluating JavaScript callbacks. Pending-start flags carry a start request across the gap
 * between bindService and onServiceConnected. A toolbar badge mirrors the notification count while
 * the activity is resumed, and a spinner covers each page load.
 */
package it.onit.servizisanita;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import it.onit.app.common.data.DataNotReadyException;
import it.onit.servizisanita.data.ConfigurationSingleton;
import it.onit.servizisanita.data.LinkInternoDto;
import it.onit.servizisanita.data.NotificationsSingleton;
import it.onit.servizisanita.services.DistanceTrackingService;
import it.onit.servizisanita.services.MessagingInstanceIDService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Receives notification count changes from NotificationsSingleton, but only while subscribed
 * between onResume and onPause.
 */
public class WebServiziSanitaActivity extends AppCompatActivity implements NotificationsSingleton.NotifyNotificationsChange{
    /**
     * Action of the result intent sent to the calling instance when a link belongs to another
     * stack; the URL travels in EXTRA_URL.
     */
    public static final String ACTION_RESULT = "it.onit.servizisanita.WebServiziSanitaActivity.Actions.RESULT";


    /**
     * Absent or empty means the home URL resource is loaded and this instance acts as home.
     */
    public static final String EXTRA_URL = "it.onit.servizisanita.WebServiziSanitaActivity.EXTRA_URL";
    /**
     * Read only when EXTRA_URL is given; a missing flag means false.
     */
    public static final String EXTRA_ISHOME = "it.onit.servizisanita.WebServiziSanitaActivity.EXTRA_ISHOME";
    public static final String EXTRA_ICON = "it.onit.servizisanita.WebServiziSanitaActivity.EXTRA_ICON";

    /**
     * Request code for a child instance; onActivityResult handles no other code.
     */
    public static final int REQUEST_STACK_CODE = 1;
    /**
     * Permission request codes tell onRequestPermissionsResult which start to resume: tracking
     * (11) or refining (12).
     */
    public static final int MY_PERMISSIONS_REQUEST_GPS_TRACKER = 11;
    public static final int MY_PERMISSIONS_REQUEST_GPS_RAFINE = 12;
    /**
     * Static, so shared by every instance. It is the name of the page function called with
     * distance and seconds, and it is replaced only by a name that matches JS_FUNCTION_NAME.
     */
    private static String trackerProgressCallback = "gpsTrackerProgress";
    /**
     * Accepts bare or dotted identifiers such as "tracker.onProgress", and rejects anything with
     * parentheses, spaces or quotes, because the name is spliced straight into evaluated script.
     */
    private static final Pattern JS_FUNCTION_NAME =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    private WebView webView;
    private RelativeLayout layoutNoInternet;
    Toolbar toolbar;
    /**
     * True when a link to another stack should open a child instance; false when it should be
     * returned to the caller.
     */
    private boolean isHome;
    private TextView itemMessagesBadgeTextView;
    /**
     * Set from the first URL that resolves to a stack link, so that first URL always counts as the
     * same stack; later links are compared against it.
     */
    private String nomeStackCorrente;
    private ProgressDialog dialog;
    private WebViewJavaScriptTrackerInterface javaScriptInterface;
    /**
     * From p_gps_tracker_log; when true, storage permission joins location in the tracker
     * permission checks.
     */
    private boolean logRequired;
    private CookieManager cookieManager;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onDestroy.
     */
    DistanceTrackingService mService;
    /**
     * Set when a start is requested before the service is bound; onServiceConnected reads them to
     * perform the start.
     */
    private boolean startRefiningAsReady = false;
    private boolean startTrackingAsReady = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // This connection is used only to bind DistanceTrackingService, and its binder is
            // taken as that service's LocalBinder.
            DistanceTrackingService.LocalBinder binder = (DistanceTrackingService.LocalBinder) service;
            mService = binder.getService();
            // The listener is registered before any start below, so the start callbacks reach the
            // page.
            mService.addTrackingNotificationsListener(javaScriptInterface);

            // If tracking is already running from an earlier start, the page only gets the current
            // progress and the pending starts are not applied.
            if (mService.isRunning) {
                javaScriptInterface.updateInterface();
            }else{
                if(startTrackingAsReady){
                    mService.startTracking(javaScriptInterface.targetDistance);
                }
                if(startRefiningAsReady) {
                    mService.startGpsRefine(javaScriptInterface.refiningTimeout);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The check is needed because onDestroy may already have cleared the reference.
            if (mService != null) {
                mService.removeTrackingNotificationsListener(javaScriptInterface);
                mService = null;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any tracker permission check uses logRequired.
        logRequired = getResources().getBoolean(R.bool.p_gps_tracker_log);
        setContentView(R.layout.activity_servizi_sanita);
        toolbar = findViewById(it.onit.servizisanita.romanomedica.R.id.toolbar);
        setTitle("");
        setSupportActionBar(toolbar);
        String url = getIntent().getStringExtra(WebServiziSanitaActivity.EXTRA_URL);
        if(url==null || url.isEmpty()) {
            url = getString(R.string.url_home);
            isHome = true;
        }else{
            isHome = getIntent().getBooleanExtra(WebServiziSanitaActivity.EXTRA_ISHOME, false);
        }

        dialog = new ProgressDialog(this);
        // The back key cancels the spinner but a touch outside does not; cancelling navigates back
        // in web history or closes the activity.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.caricamento));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                back();
            }
        });
        // Stays visible until onPageFinished, a download or onPause dismisses it.
        showLoadingDialog();

        layoutNoInternet = findViewById(R.id.no_aviable);
        // Tapping the offline panel retries the current page.
        layoutNoInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        webView = findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
      // Every navigation passes through this client, which applies the stack routing.
      webView.setWebViewClient(new MyWebVewClient());

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Without storage permission, the permission is requested with code 1 and nothing
                // is enqueued.
                if (WebServiziSanitaActivity.this.checkPermissionsExternalStorage()) {
                    Uri source = Uri.parse(url);
                    DownloadManager.Request request = new DownloadManager.Request(source);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The WebView cookies for this URL go with the request, so the download
                    // manager fetches the file within the page session.
                    request.addRequestHeader("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
                    DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);
                    Toast.makeText(getApplicationContext(), "File in scaricamento", Toast.LENGTH_SHORT).show();
                    WebServiziSanitaActivity.this.dismissLoadingDialog();
                }
                // Runs whether or not a download was enqueued. It leaves the page that triggered
                // the download, or closes the activity when there is no history.
                WebServiziSanitaActivity.this.back();
            }
        });

        javaScriptInterface = new WebViewJavaScriptTrackerInterface(this);
        // Page scripts see this object as nativeTracker; only its @JavascriptInterface methods are
        // callable.
        webView.addJavascriptInterface(javaScriptInterface, "nativeTracker");
        cookieManager = CookieManager.getInstance();

        // Before Lollipop, CookieSyncManager must exist before the startSync, stopSync and sync
        // calls in the lifecycle and page callbacks.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.createInstance(this);
        }

        cookieManager.setAcceptCookie(true);

        final String finalUrl = url;
        // The first load waits for the internal-links configuration, because routing needs
        // getUrlStack; until then the spinner shows and the WebView stays empty.
        ConfigurationSingleton.getCurrent().
                getLinkInterniAsynk(this, new ConfigurationSingleton.AppConfigurationReadyListener() {
                    @Override
                    public void configurationReady() {
                        loadNewUrl(finalUrl);
                    }
                });
    }


    private void loadNewUrl(String url) {
        // The URL is loaded here only when routing returns false, meaning it is in the current
        // stack; otherwise routing has already opened or handed it off.
        if(!loadUrlInOtherStackIfNeccessary(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.getInstance().startSync();
        }
        // Refreshes the page progress on return to the foreground, because updates sent while
        // paused may have been missed.
        if (mService != null && javaScriptInterface != null && mService.isRunning) {
            javaScriptInterface.onUpdate();
        }
        // Paired with unsubscribe in onPause, so the badge only updates while visible.
        NotificationsSingleton.getCurrent(this).subscribe(this);


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the spinner while paused; onPageStarted shows it again on the next load.
        dismissLoadingDialog();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieSyncManager.getInstance().stopSync();
        } else {
            // Persists cookies to storage so the session survives if the process ends while
            // paused.
            cookieManager.flush();
        }

        NotificationsSingleton.getCurrent(this).unsubscribe(this);
    }

    @Override
    protected void onDestroy() {
        // The service holds the page's listener, so both the listener and the binding go with the
        // activity.
        if (mService != null) {
            mService.removeTrackingNotificationsListener(javaScriptInterface);
            unbindService(mConnection);
            mService = null;
        }
        super.onDestroy();
    }
    private void stopTrackerService() {
        // Stops tracking only when the service is bound and running; otherwise it does nothing.
        if (mService != null && javaScriptInterface != null && mService.isRunning) {
            javaScriptInterface.stopGpsTracker();
        }
    }

     /**
      * Returns true when the WebView must not load url itself. Unknown URLs and TIPO_ESTERNO links
      * open in an external viewer. A link in another stack is handed over and the tracker stops.
      * If this is home, a child activity opens for a result. Otherwise the URL goes back to the
      * caller and this activity finishes. A link in the same stack stops the tracker, shows the
      * spinner and returns false. Configuration not ready or a malformed URL also goes to the
      * external viewer.
      */
     public boolean loadUrlInOtherStackIfNeccessary(String url) {
         try {
             LinkInternoDto link = ConfigurationSingleton.getCurrent().getUrlStack(new URL(url));
             // The first resolved link fixes the current stack.
             if (nomeStackCorrente==null && link!=null)
                 nomeStackCorrente = link.nomeStack;
             if (link!=null && link.tipo!=LinkInternoDto.TIPO_ESTERNO) {
                   if(!link.nomeStack.equals(nomeStackCorrente)) {
                       stopTrackerService();
                       if (isHome) {
                           Intent i = new Intent(this, WebServiziSanitaActivity.class);
                           i.putExtra(WebServiziSanitaActivity.EXTRA_URL, url);
                           startActivityForResult(i, REQUEST_STACK_CODE);
                       } else {
                           Intent i = new Intent(WebServiziSanitaActivity.ACTION_RESULT);
                           i.putExtra(WebServiziSanitaActivity.EXTRA_URL, url);
                           setResult(RESULT_OK, i);
                           finish();
                       }
                       return true;
                   }else{
                       showLoadingDialog();
                       stopTrackerService();
                       return false;
                   }
               } else {
                   // Falls through to return true, so the WebView does not load external or
                   // unknown URLs itself.
                   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
               }

         } catch (DataNotReadyException | MalformedURLException e) {
             e.printStackTrace();
             startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
         }
         // True tells the WebView client to cancel its own load of this URL.
         return true;
     }

     @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         if(requestCode==REQUEST_STACK_CODE){
             // The child handed back a link outside its stack. loadNewUrl routes it again, so it
             // may load here or be passed further up.
             if(data!=null){
                 String url = data.getStringExtra(WebServiziSanitaActivity.EXTRA_URL);
                 // An empty URL from the child just steps this page back.
                 if(url==null || url.isEmpty()){
                     back();
                 }else{
                     loadNewUrl(url);
                 }
             }else{
                 // No result data means the child closed without handing back a link. The current
                 // page is reloaded when it was not redirected (current URL equals original URL);
                 // otherwise this instance steps back.
                 if (webView.getUrl().equals(webView.getOriginalUrl())) {
                     webView.reload();
                 } else {
                     back();
                 }
             }
         }
    }


    /**
     * Switches between the WebView and the offline panel; any exception while checking counts as
     * offline.
     */
    private boolean checkConnection(){
        try {
            if (!Utils.isOnline(getApplicationContext())) {
                webView.setVisibility(View.GONE);
                layoutNoInternet.setVisibility(View.VISIBLE);
                return false;
            } else {
                webView.setVisibility(View.VISIBLE);
                layoutNoInternet.setVisibility(View.GONE);
                return true;
            }
        }catch (Exception e){
            webView.setVisibility(View.GONE);
            layoutNoInternet.setVisibility(View.VISIBLE);
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_home, menu);

        MenuItem item = menu.findItem(R.id.action_notifications);
        // The notifications item shows a badge layout instead of a plain icon, so clicks go to the
        // inner button below.
        MenuItemCompat.setActionView(item, R.layout.feed_update_count);
        RelativeLayout feedCount = (RelativeLayout) item.getActionView();
        itemMessagesBadgeTextView = feedCount.findViewById(R.id.badge_textView);
        itemMessagesBadgeTextView.setVisibility(View.GONE);

        Button badgeIconButton = feedCount.findViewById(R.id.badge_icon_button);

        badgeIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotificationsView();
            }
        });
        // The current count is applied here because the badge view only exists after inflation.
        updateNotifierCount(NotificationsSingleton.getCurrent(this).getCount());
        return true;
    }
    public void showNotificationsView(){

        String url = getResources().getString(R.string.url_notifications);
        // The count is reset even when no notifications URL is configured, in which case nothing
        // loads.
        NotificationsSingleton.getCurrent(this).reset();
        if (!url.isEmpty()) {
            loadNewUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The app's own home id closes this instance with a slide animation, while the
            // platform up arrow maps to back().
            case R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            case R.id.action_notifications:
                showNotificationsView();
                return true;
            case android.R.id.home:
                back();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        back();
    }
    private void back(){
        // Go back in the web history, or close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void checkBackAsUpStatus(){
        // Update the title of the current page.
        setTitle(webView.getTitle());

        // The up arrow is enabled after every finished page, and pressing it runs back().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }
    private void updateNotifierCount(int count){
        // A count of 3 shows "3"; zero or a negative count hides the badge.
        if(count>0) {
            itemMessagesBadgeTextView.setText(String.valueOf(count));
            itemMessagesBadgeTextView.setVisibility(View.VISIBLE);
        }else{
            itemMessagesBadgeTextView.setText(String.valueOf(count));
            itemMessagesBadgeTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyNotificationsCountChanged(final int count) {
        // Posts to the main thread, because views may only be touched there and the caller's
        // thread is not fixed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNotifierCount(count);
            }
        });
    }
    /**
     * The URL passes through Constants.getUrlRedirect before routing. A stack link with tipo other
     * than TIPO_ESTERNO opens this activity, and anything else goes to an external viewer. When
     * configuration is not ready or the URL is malformed, nothing opens.
     */
    public static void loadUrl(String url, Context context, Boolean isHome) {
        // Only the redirected URL is routed and passed on to the new activity or viewer.
        url = Constants.getUrlRedirect(url, context, "Utente");
        try {
            LinkInternoDto link = ConfigurationSingleton.getCurrent().getUrlStack(new URL(url));
            if(link!=null && link.tipo!=LinkInternoDto.TIPO_ESTERNO) {
                Intent i = new Intent(context, WebServiziSanitaActivity.class);
                i.putExtra(WebServiziSanitaActivity.EXTRA_URL, url);
                // Lets the opened instance know whether to open other stacks as children or return
                // them as results.
                i.putExtra(WebServiziSanitaActivity.EXTRA_ISHOME, isHome);
                context.startActivity(i);
            }else{
                context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
            }
        } catch (DataNotReadyException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void showLoadingDialog(){
        // Not shown while finishing or already visible, so repeated page starts don't stack show
        // calls.
        if(!isFinishing() && dialog!=null && !dialog.isShowing()) {
            dialog.show();
        }
    }
    public void dismissLoadingDialog(){
        try {
            // Dismissing a dialog whose window is no longer attached throws this exception; it is
            // logged and ignored.
            dialog.dismiss();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * JavaScript bridge for the page and tracking listener for the service at once; every call to
     * the page goes through sendJsCommand.
     */
    public class WebViewJavaScriptTrackerInterface implements DistanceTrackingService.TrackingNotificationsListener{
        private WebServiziSanitaActivity webActivity;
        /**
         * Default distance and refining timeout, used until the page supplies values.
         */
        private int targetDistance = 2000;
        private int refiningTimeout = 15000;
        public WebViewJavaScriptTrackerInterface (WebServiziSanitaActivity activity){
            webActivity = activity;
        }


        @JavascriptInterface
        public void makeToast(String text) {
            Toast.makeText(webActivity, text, Toast.LENGTH_LONG).show();
        }
        @JavascriptInterface
        public void ring() {

        }
        @JavascriptInterface
        public void startGpsRefine(int timeout){
            // A zero or negative timeout keeps the previous value.
            if(timeout>0){
                refiningTimeout = timeout;
            }
            // The bridge calls on its own thread; the start runs on the main thread, where
            // onServiceConnected reads the pending flags.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runGpsRefine();
                }
            });
        }
          /**
           * Public but not exposed to the page; it runs on the main thread, either from
           * startGpsRefine or after a permission grant.
           */
          public void runGpsRefine(){

              if (checkPermissions(WebServiziSanitaActivity.MY_PERMISSIONS_REQUEST_GPS_RAFINE)) {
                  // Permissions already granted
                  if(mService==null){
                      // The refine starts in onServiceConnected with refiningTimeout once the
                      // binding completes.
                      startRefiningAsReady = true;
                      Intent intent = new Intent(WebServiziSanitaActivity.this,DistanceTrackingService.class);
                      WebServiziSanitaActivity.this.bindService(intent,mConnection, Context.BIND_AUTO_CREATE);

                  }else{
                      mService.startGpsRefine(refiningTimeout);
                  }
              }
          }

        @Override
        public void onGpsReady(boolean timeOutReached) {
            // The flag reaches the page as a literal argument, for example notifyGpsReady(true).
            if(timeOutReached) {
                sendJsCommand("notifyGpsReady(true)");
            }else{
                sendJsCommand("notifyGpsReady(false)");
            }
        }

        @JavascriptInterface
        public void startGpsTracker(int distance, String callback){
            // A null or invalid name keeps the previous callback; the distance is stored as given,
            // with no range check.
            if (callback != null && JS_FUNCTION_NAME.matcher(callback).matches()) {
                trackerProgressCallback = callback;
            }
            targetDistance = distance;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runTracker();
                }
            });
        }

        /**
         * Same flow as runGpsRefine: check permissions, bind and defer the start, or start at once
         * when already bound.
         */
        public void runTracker(){

            if(checkPermissions(WebServiziSanitaActivity.MY_PERMISSIONS_REQUEST_GPS_TRACKER)) {
                // Permissions already granted
                if(mService==null){
                    startTrackingAsReady= true;
                    Intent intent = new Intent(WebServiziSanitaActivity.this,DistanceTrackingService.class);
                    WebServiziSanitaActivity.this.bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
                }else{
                    mService.startTracking(targetDistance);
                }
            }
        }

        @JavascriptInterface
        public void stopGpsTracker(){
            // Does nothing until the service is bound.
            if (mService != null) {
                mService.stopTracking();
            }
        }

        @Override
        public void onTrackingStart() {
            sendJsCommand("notifyTrackerStarted()");
        }

        @Override
        public void onUpdate() {
            // Each service update is turned into one call to the page progress callback.
            updateInterface();
        }

        public void gpsUnaviable(){
            sendJsCommand("notifyGpsUnaviable()");
        }

        /**
         * Fine location is always required. Storage is required only when p_gps_tracker_log is
         * set. A missing permission is requested, location first and storage once location is
         * granted, and false is returned. Either result, by its code, resumes the start in
         * onRequestPermissionsResult.
         */
        private boolean checkPermissions(int code){
            if (ContextCompat.checkSelfPermission(WebServiziSanitaActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && (!logRequired || ContextCompat.checkSelfPermission(WebServiziSanitaActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)){

                return true;
            } else {
                // Only one permission is requested at a time, so grantResults[0] in
                // onRequestPermissionsResult refers to it.
                if (ContextCompat.checkSelfPermission(WebServiziSanitaActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(WebServiziSanitaActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            code);
                }
                else if (logRequired && ContextCompat.checkSelfPermission(WebServiziSanitaActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(WebServiziSanitaActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            code);
                }



            }
            // False also after a request is made; the start then continues only from the
            // permission result.
            return false;
        }
        private void updateInterface(){
            // Builds, for example, "gpsTrackerProgress(1523, 42);" from a currentDistance of
            // 1523.7, truncated by the int cast. It needs mService bound.
            sendJsCommand(trackerProgressCallback+"(" + (int) mService.currentDistance + ", " + mService.getTimeSeconds() +");");
        }
        private void sendJsCommand(final String jsCommand){
            // Posted to the WebView's thread because callers include service callbacks and bridge
            // threads.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript exists from KitKat; older versions run the script as a
                    // javascript: URL.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(jsCommand, null);
                    }else{
                        webView.loadUrl("javascript:" + jsCommand);
                    }
                }
            });
        }
    }

    public boolean checkPermissionsExternalStorage(){
        // Below M, permissions are granted at install, so true is returned with no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }else{
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is read. With logging required, a tracker start goes: location
        // requested, granted, runTracker asks for storage with the same code, granted, runTracker
        // binds. A denial at either step sends notifyMissingGpsPermission to the page.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_GPS_TRACKER:{
                if(javaScriptInterface!=null) {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        javaScriptInterface.runTracker();
                    } else {
                        javaScriptInterface.sendJsCommand("notifyMissingGpsPermission()");
                    }
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_GPS_RAFINE:{
                if(javaScriptInterface!=null) {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        javaScriptInterface.runGpsRefine();
                    } else {
                        javaScriptInterface.sendJsCommand("notifyMissingGpsPermission()");
                    }
                }
                return;
            }
        }

    }



    private class MyWebVewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // False lets the WebView load the URL in place; true means routing has handled it
            // elsewhere.
            return loadUrlInOtherStackIfNeccessary(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WebServiziSanitaActivity.this.dismissLoadingDialog();
            // Register the messaging token once the user cookie is present
            String cookies = CookieManager.getInstance().getCookie(url);
            if(cookies!=null) {
                // "a=1; sess=xyz" splits into the names "a" and "sess" after trimming; on a match,
                // the whole cookie string is passed to token registration.
                String[] arrcookies = cookies.split(";");
                String cookieName  ;
                for (String cookie : arrcookies) {
                    cookieName = cookie.split("=")[0].trim();
                    if(WebServiziSanitaActivity.this.getString(R.string.p_user_cookie_name).equals(cookieName)){
                        MessagingInstanceIDService.controllaRegistrazioneToken(WebServiziSanitaActivity.this,cookies);
                        break;
                    }
                }
            }
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, cookies are pushed to storage after each page.
                android.webkit.CookieSyncManager.getInstance().sync();
            }
            WebServiziSanitaActivity.this.checkBackAsUpStatus();
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            WebServiziSanitaActivity.this.showLoadingDialog();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A 404 shows the offline panel directly; any other error shows it only when
            // checkConnection finds no network.
            if (errorCode == 404) {
                webView.setVisibility(View.GONE);
                layoutNoInternet.setVisibility(View.VISIBLE);
            }else{
                WebServiziSanitaActivity.this.checkConnection();
            }
        }

    }
}
