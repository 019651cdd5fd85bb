/*
 * Launches the app with AppTestSupport and prints the toolbar title, then one line per tile with
 * its text, whether it has an icon and whether its disabled overlay shows.
 */
package it.onit.servizisanita;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * The README's start command: launches the app from its launcher entry under Robolectric, with
 * the backend stand-in running unless -Dstart.backend=false, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // parseBoolean is true only for "true" in any case, so any other value runs without a
        // backend.
        Backend backend = Boolean.parseBoolean(System.getProperty("start.backend", "true"))
                ? AppTestSupport.startBackend() : null;
        try {
            Activity home = AppTestSupport.launch();
            RecyclerView grid = AppTestSupport.homeGrid(home);
            Toolbar toolbar = home.findViewById(R.id.toolbar);
            // The suffix tells which configuration source filled the grid.
            System.out.println("Schermata: " + toolbar.getTitle()
                    + (backend != null ? " (configurazione dal backend)" : " (configurazione inclusa)"));
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                ImageView icon = tile.findViewById(R.id.home_item_icon);
                // %-20s pads the tile text to 20 columns so the icon column lines up.
                System.out.printf("  %-20s icona: %-3s %s%n",
                        ((TextView) tile.findViewById(R.id.home_item_text)).getText(),
                        icon.getDrawable() != null ? "sì" : "no",
                        tile.findViewById(R.id.home_item_disabled).getVisibility() == View.VISIBLE
                                ? "(disabilitato)" : "");
            }
        } finally {
            // The backend is null when it was not started, so it is stopped only if it exists.
            if (backend != null) {
                backend.stop();
            }
        }
    }
}
