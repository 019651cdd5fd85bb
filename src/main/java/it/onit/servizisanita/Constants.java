/*
 * Holds category keys, the preference file name and relative API paths, and turns addresses into
 * full URLs against the base URL stored in the app's string resources. getUrlRedirect returns
 * absolute URIs unchanged and passes relative ones to getUrlConnection, which resolves them
 * against that base.
 */
package it.onit.servizisanita;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Raccoglie costanti e realizza varie operazioni sulle url
 *
 */

public class Constants {

    public static final String CATEGORIA_NOTIFICHE = "notifiche";
    public static final String CATEGORIA_MALATTIE = "malattie";
    public static final String CATEGORIA_VACCINI = "vaccini";
    public static final String CATEGORIA_SEDI = "sedi";
    public static final String CATEGORIA_UTENTE = "utente";
    public static final String CATEGORIA_SERVIZI = "servizi";
    public static final String CATEGORIA_NEWS = "news";

    public static final String PREFERENCE_FILE = "it.onit.servizisanita.PREFERENCE_FILE";

    public static final String API_NEWS_DETTAGLIO = "api/news";

    public static final String API_REGISTRA_MESSAGING_TOKEN = "api/registrazioneDevice";

    public static final String API_APPUNTAMENTO_DETTAGLIO = "api/AppuntamentoVaccinale";

    /**
     * Zero means the version code has not been read yet. It is filled on the first
     * getUrlConnection call and stays zero if the package lookup fails, so the lookup is tried
     * again on the next call.
     */
    private static int versionCode = 0;

    public static String getUrlConnection(String address, Context context) {
        URL base;

        if ( Constants.versionCode == 0 ){
            try {
                Constants.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        try {
            base = new URL(context.getString(R.string.url_base));
            // A null address returns the base itself. Otherwise standard URL resolution applies:
            // with a base ending in a slash, "api/news" is appended to its path, while an address
            // with a leading slash replaces the base's path.
            if ( address == null ) {
                return base.toString();
            }
            return new URL(base, address).toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Reached only when the base resource is not a valid URL; the raw resource string is
        // returned and any address is dropped.
        return context.getString(R.string.url_base);
    }

    /**
     * Torna un url valido normalizzato alla url base
     * @param url urlImmmagine da normalizzare
     * @param context contesto dell'applicazione
     * @param defaultUrl un url di default
     * @return url normalizzata o urlDefault se non riesce a costurirla
     */
    public static String getUrlRedirect(String url, Context context,
                                        String defaultUrl) {

        try {
            URI uri = new URI(url);
            if (uri.isAbsolute()) {
                return url;
            } else {
                return getUrlConnection(url, context);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return defaultUrl;
        }
    }

}
