/*
 * Holds the app's link-routing and menu configuration in one process-wide instance, loads it off
 * the main thread and matches URLs against its link rules. Callers first call getLinkInterniAsynk,
 * which answers at once when the cached model is under a day old or else starts
 * ConfigurationGetterAsynk. That task reads the bundled JSON, asks the server when the bundled
 * copy is missing or older than a day, and on the main thread stores any non-null result into the
 * shared mAppConfiguration before notifying the listener. getUrlStack and getMenuItems read that
 * shared field, and getUrlStack throws DataNotReadyException until a load has succeeded.
 */
package it.onit.servizisanita.data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.onit.app.common.data.DataNotReadyException;
import it.onit.servizisanita.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ConfigurationSingleton {


    /**
     * Created lazily on the first getCurrent call, with no locking.
     */
    private static ConfigurationSingleton current;

    public static ConfigurationSingleton getCurrent() {
        if(current == null)
            current = new ConfigurationSingleton();
        return current;
    }


    /**
     * Null until a background load returns a non-null model; each load replaces it whole and never
     * merges.
     */
    private AppConfigurationModel mAppConfiguration;


    public ArrayList<MenuItemDto> getMenuItems() {
        return mAppConfiguration.menuItems;
    }

    /**
     * A cached model is current when dataCreazione is strictly after now minus one day. For
     * example, a model created 23 hours ago is reused and the listener fires synchronously; one
     * created 25 hours ago starts a reload, and the listener fires later from onPostExecute
     * whether or not the reload produced data.
     */
    public void getLinkInterniAsynk(Context context, AppConfigurationReadyListener listener)
    {
        Calendar minDataAvailable = Calendar.getInstance();
        minDataAvailable.add(Calendar.DATE,-1);

        if(mAppConfiguration != null && mAppConfiguration.dataCreazione.after(minDataAvailable.getTime())) {
            listener.configurationReady();
            return;
        }

        // Each stale call starts its own task; concurrent calls are not combined.
        new ConfigurationGetterAsynk(minDataAvailable, listener, this).execute(context);
    }

    static class ConfigurationGetterAsynk extends AsyncTask<Context, Void, AppConfigurationModel> {

        private final Calendar mMinDataAvailable;
        private final AppConfigurationReadyListener mListener;
        private final ConfigurationSingleton mConfiguration;

        public ConfigurationGetterAsynk(Calendar minDataAvailable, AppConfigurationReadyListener listener, ConfigurationSingleton configurationSingleton) {
            mConfiguration = configurationSingleton;
            mMinDataAvailable = minDataAvailable;
            mListener = listener;
        }

        /**
         * The bundle is read first and the server only if that fails or is older than the cutoff.
         * A server failure keeps whatever the bundle gave, even if stale; if both fail the result
         * is null.
         */
        @Override
        protected AppConfigurationModel doInBackground(Context... params) {
            Gson gson = new Gson();

            AppConfigurationModel result = null;

            //leggo il file di default
            try (InputStreamReader reader = new InputStreamReader(params[0].getResources().openRawResource(R.raw.app_configuration))) {
                result = gson.fromJson(reader, AppConfigurationModel.class);
            }
            catch (JsonSyntaxException | IOException e) {
                e.printStackTrace();
            }

            //se presente usando la data vedo se è il caso di aggiornare i linkInterni dal server
            if(result == null || result.dataCreazione.before(mMinDataAvailable.getTime())) {
                try {
                    URL url = new URL(params[0].getString(R.string.url_get_link_interni));
                    AppConfigurationDto linksDto;
                    try (InputStreamReader reader = new InputStreamReader(url.openConnection().getInputStream())) {
                        linksDto = gson.fromJson(reader, AppConfigurationDto.class);
                    }

                    // The new model is stamped with the current time, so it stays current in
                    // memory for the next day.
                    result = new AppConfigurationModel();
                    result.dataCreazione = new Date();
                    result.linkInterni = linksDto.linkInterni;
                    result.menuItems = linksDto.menuItems;
                }
                catch (JsonSyntaxException | IOException e) {
                    //avviso ma non faccio errori per avere il default
                    e.printStackTrace();
                }

            }

            return result;
        }

        @Override
        protected void onPostExecute(AppConfigurationModel result) {
            super.onPostExecute(result);

            // A null result never overwrites an earlier configuration. The listener is still
            // notified, so getUrlStack can still throw if nothing was ever loaded.
            if(result != null) {
                mConfiguration.mAppConfiguration = result;
            }

            mListener.configurationReady();
        }
    }

    /**
     * Matches on host plus path, lowercased; scheme, port and query are ignored. For example, host
     * Srv with path /A/b?x=1 is checked as srv/a/b. Returns the first rule in list order that
     * matches, or null.
     */
    public LinkInternoDto getUrlStack(URL url) throws DataNotReadyException {

        String urlToCheck = (url.getHost() + url.getPath()).toLowerCase();

        if(mAppConfiguration == null) {
            throw new DataNotReadyException();
        }

        for(LinkInternoDto linkInterno : mAppConfiguration.linkInterni) {
            if(match(urlToCheck, linkInterno))
                return linkInterno;
        }

        return null;
    }

    /**
     * Combines the three criteria with AND and each list with OR. An empty list sets no condition,
     * so a rule with all three empty matches every URL. Patterns are lowercased too, so case is
     * ignored. Example: iniziaPer [srv/x] with finiscePer [.pdf] matches srv/x/doc.pdf but not
     * srv/x/doc.html.
     */
    private boolean match(String urlToCheck, LinkInternoDto toCheck) {
        boolean result = true;
        boolean matched;

        //inizia con
        if(toCheck.iniziaPer.size() > 0) {
            matched = false;
            for (String startWith : toCheck.iniziaPer) {
                if (urlToCheck.startsWith(startWith.toLowerCase())) {
                    matched = true;
                    break;
                }
            }
            result = matched;
        }

        //finisce per
        if(toCheck.finiscePer.size() > 0) {
            matched = false;
            for (String endsWith : toCheck.finiscePer) {
                if (urlToCheck.endsWith(endsWith.toLowerCase())) {
                    matched = true;
                    break;
                }
            }

            result = result && matched;
        }

        //match esatti
        if(toCheck.matchEsatti.size() > 0) {
            matched = false;
            for (String perfectMatch : toCheck.matchEsatti) {
                if (urlToCheck.equals(perfectMatch.toLowerCase())) {
                    matched = true;
                    break;
                }
            }

            result = result && matched;
        }

        return result;
    }


    /**
     * Invoked on the main thread, either synchronously from getLinkInterniAsynk or from
     * onPostExecute.
     */
    public interface AppConfigurationReadyListener {

        void configurationReady();
    }

}
