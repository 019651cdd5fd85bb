/*
 * Tests the home grid opened from the launcher entry. Without a backend, the tiles come from the
 * configuration bundled with the app. With one running, the backend's configuration replaces it.
 * homeGrid waits for tiles and lays them out 4000 px tall, so every tile is a child that can be
 * read or clicked.
 */
package it.onit.servizisanita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
    }

    /**
     * Only children that exist are read, in adapter order, which relies on homeGrid's tall layout
     * fitting all tiles.
     */
    private static List<String> tileTexts(RecyclerView grid) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.home_item_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void showsBundledTilesWithIconsAndDisabledOverlay() throws Exception {
        Activity home = AppTestSupport.launch();
        RecyclerView grid = AppTestSupport.homeGrid(home);

        // The grid is two columns wide.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("Home", "Servizi", "Strutture", "Ingresso", "Area personale", "Notizie",
                "Pagamenti", "Cerca", "Appuntamenti", "Referti", "Valuta il servizio"), tileTexts(grid));
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.home_item_icon)).getDrawable());
        }
        ImageView accessIcon = AppTestSupport.rowWithText(grid, "Ingresso").findViewById(R.id.home_item_icon);
        // getCreatedFromResId shows which drawable resource a tile's image came from.
        assertEquals(R.drawable.ic_accesso_home, shadowOf(accessIcon.getDrawable()).getCreatedFromResId());

        View disabled = AppTestSupport.rowWithText(grid, "Valuta il servizio");
        // A disabled tile shows its overlay. performClick returns false because no listener
        // handled the click, and no activity is started.
        assertEquals(View.VISIBLE, disabled.findViewById(R.id.home_item_disabled).getVisibility());
        assertFalse(disabled.performClick());
        assertNull(shadowOf(home).getNextStartedActivity());
        View enabled = AppTestSupport.rowWithText(grid, "Cerca");
        // Enabled tiles keep the overlay INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, enabled.findViewById(R.id.home_item_disabled).getVisibility());
    }

    @Test
    public void linkTileOpensBrowserOnResolvedUrlOrExternalViewer() throws Exception {
        Activity home = AppTestSupport.launch();
        RecyclerView grid = AppTestSupport.homeGrid(home);

        // A link tile opens the in-app browser on the absolute URL, with the home flag set to
        // true.
        AppTestSupport.rowWithText(grid, "Servizi").performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(WebServiziSanitaActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:18080/servizi", browser.getStringExtra(WebServiziSanitaActivity.EXTRA_URL));
        assertTrue(browser.getBooleanExtra(WebServiziSanitaActivity.EXTRA_ISHOME, false));

        AppTestSupport.rowWithText(grid, "Pagamenti").performClick();
        // Pagamenti goes to an ACTION_VIEW intent for an outside viewer instead of the in-app
        // browser.
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://localhost:18080/pagamenti", viewer.getDataString());
    }

    @Test
    public void staleBundledConfigurationIsReplacedByTheBackendOne() throws Exception {
        Backend backend = AppTestSupport.startBackend();
        // The backend's fourth menu entry gets the image name "Notizie" before launch. That entry
        // ends up as the Referti tile, which shows ic_home.
        backend.data.configurazione.getAsJsonArray("menuItems").get(3).getAsJsonObject().addProperty("nomeImmagine", "Notizie");
        try {
            RecyclerView grid = AppTestSupport.homeGrid(AppTestSupport.launch());
            assertEquals(Arrays.asList("Home", "Ingresso", "Prenota una visita", "Referti"), tileTexts(grid));
            ImageView unknownIcon = AppTestSupport.rowWithText(grid, "Referti").findViewById(R.id.home_item_icon);
            assertEquals(R.drawable.ic_home, shadowOf(unknownIcon.getDrawable()).getCreatedFromResId());
        } finally {
            backend.stop();
        }
    }
}
