package it.onit.servizisanita;

import android.app.Application;

/**
 * Classe Application dell'applicazione
 */

public class ServiziSanitaApplication extends Application {
}
