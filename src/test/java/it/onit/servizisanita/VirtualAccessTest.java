/*
 * Drives the virtual access screens end to end under Robolectric against a live Backend server
 * that is started before each test and stopped after it. The home tile opens the card list, a card
 * opens VirtualAccessActivity, and an entry is registered either by a ranged beacon or by a
 * scanned QR code. The radio, the camera and the permission prompts are played by hand through the
 * helpers below, and they depend on order. An explanation dialog must be dismissed before its
 * permission request exists, and a QR frame must be published before the scanner is started.
 * Registered entries are checked in backend.data as well as on screen.
 */
package it.onit.servizisanita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import backend.Backend;
import github.nisrulz.qreader.QREader;
import it.onit.servizisanita.data.VirtualAccessSingleton;

@RunWith(RobolectricTestRunner.class)
public class VirtualAccessTest {

    private Backend backend;

    /**
     * The session string logged in here is also the key that card() reads in backend.data.utenti,
     * so the screens and the assertions see the same user.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        backend = AppTestSupport.startBackend();
        AppTestSupport.logIn("sessione-mario");
    }

    /**
     * Stopping the server frees its port for the next test's setUp.
     */
    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Reads the card straight from the server's live data, so counts written by its endpoints show
     * here and edits made here reach the next request; each test reads the index of the card it
     * opened.
     */
    private Backend.Card card(int index) {
        return backend.data.utenti.get("sessione-mario").tessere.get(index);
    }

    private static String string(int id) {
        return AppTestSupport.context().getString(id);
    }

    /** The home screen's access tile, as a user taps it. */
    private static Activity openCardList() throws Exception {
        Activity home = AppTestSupport.launch();
        AppTestSupport.rowWithText(AppTestSupport.homeGrid(home), "Ingresso").performClick();
        return AppTestSupport.startNext(home);
    }

    /**
     * Waits for the loading overlay to go away, which marks the end of the card download, then
     * lays the list out. RecyclerView creates row views only during layout, so without this step
     * rowWithText and getChildAt would find no rows.
     */
    private static RecyclerView loadedCards(Activity list) throws Exception {
        AppTestSupport.waitFor(() ->
                list.findViewById(R.id.virtual_access_loading_overlay).getVisibility() == View.GONE);
        RecyclerView cards = list.findViewById(R.id.virtual_access_card_list);
        AppTestSupport.layOut(cards, 2000);
        return cards;
    }

    /**
     * Taps the row showing description and returns the screen that tap started; the cast fails if
     * the tap started any other activity.
     */
    private static VirtualAccessActivity openCard(String description) throws Exception {
        Activity list = openCardList();
        AppTestSupport.rowWithText(loadedCards(list), description).performClick();
        return (VirtualAccessActivity) AppTestSupport.startNext(list);
    }

    /** Accepts the explanation dialog, then grants the permission that it led to. */
    private static void explainThenGrant(Activity activity, String permission, int title) {
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals(string(title), ((TextView) explanation.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Dismissing the explanation is what makes the activity ask for the permission, so the
        // request is read only after idle has let that happen.
        explanation.dismiss();
        AppTestSupport.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Robolectric records the request but never answers it. The permission is therefore
        // granted on the shadow and the result is delivered by hand, with the recorded request
        // code so that the activity recognises its own request.
        AppTestSupport.grant(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The radio's part: the beacon manager hands a ranged beacon to the app's range notifiers. */
    private static void rangeBeacon(String uuid) {
        // Only id1 varies between calls; id2 and id3 are fixed. The region passed carries no
        // identifiers, so any filtering by UUID has to happen in the app's notifier, which the
        // beacon test relies on.
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2("1").setId3("7").build();
        // Every notifier registered on the application-wide manager receives the beacon, so a
        // notifier left behind by an earlier screen would also be called.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(AppTestSupport.context()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("ingresso", null, null, null));
        }
    }

    /** The camera's part: a frame showing a QR code with the given text. */
    private static void showQrCode(String text) throws Exception {
        File frame = File.createTempFile("qrcode", ".png");
        // The file is removed only when the JVM exits, so each call leaves one more temporary
        // image until then.
        frame.deleteOnExit();
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240), "png", frame.toPath());
        // The scanner finds the image through this property, so it must be set before scan starts
        // QRCodeReaderActivity; a later call replaces the frame.
        System.setProperty(QREader.CAMERA_IMAGE_PROPERTY, frame.getPath());
    }

    /** The scanner opens, reads the camera's frame and, finished, leaves the screen. */
    private static void scan(Activity card) {
        // The intent the card screen started is used both to build the scanner and to route the
        // scanner's result back.
        Intent scan = shadowOf(card).getNextStartedActivity();
        // setup runs create, start and resume, and the frame is read within them, so the scanner
        // has already finished by the time setup returns.
        ActivityController<QRCodeReaderActivity> scanner = Robolectric.buildActivity(QRCodeReaderActivity.class, scan).setup();
        Activity reader = scanner.get();
        assertTrue(reader.isFinishing());
        scanner.pause().stop().destroy();
        // Robolectric does not pass results between activities, so the scanner's result code and
        // intent are handed to the card screen here.
        shadowOf(card).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    @Test
    public void cardListShowsTheUsersCardsAndTodaysEntry() throws Exception {
        Activity list = openCardList();
        RecyclerView cards = loadedCards(list);
        // The list first shows three card rows and no done icon.
        assertEquals(3, cards.getAdapter().getItemCount());
        View gym = AppTestSupport.rowWithText(cards, "Palestra riabilitativa");
        // The second line joins the expiry date and the remaining entries as the app formats them
        // from the header answer's card data.
        assertEquals("scadenza: 2099-12-31\ningressi Rimanenti: 7",
                ((TextView) gym.findViewById(R.id.text2)).getText().toString());
        assertEquals(View.INVISIBLE, gym.findViewById(R.id.access_done_icon).getVisibility());

        // Writing the server's data directly dates the gym card's last entry today without going
        // through an endpoint; loadData then fetches it as a fresh visit would.
        card(0).ultimoIngresso = new Date();
        VirtualAccessSingleton.INSTANCE.loadData(list, null);
        // The overlay is shown as soon as loadData starts, before the answer arrives.
        assertEquals(View.VISIBLE, list.findViewById(R.id.virtual_access_loading_overlay).getVisibility());
        cards = loadedCards(list);
        // An entry made today adds a message row at the top, which is why the count goes from 3 to
        // 4 and child 0 becomes the done text.
        assertEquals(4, cards.getAdapter().getItemCount());
        assertEquals(string(R.string.virtual_access_done), ((TextView) cards.getChildAt(0)).getText().toString());
        gym = AppTestSupport.rowWithText(cards, "Palestra riabilitativa");
        assertEquals(View.VISIBLE, gym.findViewById(R.id.access_done_icon).getVisibility());
    }

    @Test
    public void withoutSessionTheProfileOpensAndWithoutCardsTheListCloses() throws Exception {
        // A second newProcess discards the login made in setUp, so the list opens without a
        // session.
        AppTestSupport.newProcess();
        Activity list = openCardList();
        AppTestSupport.waitFor(list::isFinishing);
        assertEquals(string(R.string.error_access_notloggedin), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the closing list sends the user to the profile page in the in-app
        // browser.
        assertEquals(string(R.string.url_profile),
                shadowOf(list).getNextStartedActivity().getStringExtra(WebServiziSanitaActivity.EXTRA_URL));

        // This session has no cards, so the list closes with its own message rather than showing
        // an empty list.
        AppTestSupport.logIn("sessione-anna");
        Activity empty = openCardList();
        AppTestSupport.waitFor(empty::isFinishing);
        assertEquals(string(R.string.error_access_no_cards), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardScreenShowsTheHeaderAndTheBeaconEntryRegisters() throws Exception {
        // Bluetooth LE is declared present before the screen opens, so it holds from the screen's
        // first lifecycle call.
        shadowOf(AppTestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        VirtualAccessActivity card = openCard("Palestra riabilitativa");
        assertEquals("Mario Rossi\nscadenza: 2099-12-31\ningressi Rimanenti: 7",
                ((TextView) card.findViewById(R.id.virtual_access_header_text)).getText().toString());
        Button button = card.findViewById(R.id.access_beacon_button);
        // Until a matching beacon is ranged, the button stays disabled and shows its loading text.
        assertFalse(button.isEnabled());
        assertEquals(string(R.string.virtual_access_button_loading), button.getText().toString());

        explainThenGrant(card, Manifest.permission.ACCESS_COARSE_LOCATION, R.string.location_permission_request_title);
        AppTestSupport.idle();
        // The region the app ranges takes as its id1 the beacon code from the header answer.
        Region ranged = BeaconManager.getInstanceForApplication(card).getRangedRegions().iterator().next();
        assertEquals(Identifier.parse(backend.data.ingresso.codiceBeacon), ranged.getId1());
        // A beacon with another UUID leaves the button disabled.
        rangeBeacon("00000000-0000-0000-0000-000000000000");
        assertFalse(button.isEnabled());
        // The upper-case form of the same code enables the button, so the match does not depend on
        // case.
        rangeBeacon(backend.data.ingresso.codiceBeacon.toUpperCase());
        assertTrue(button.isEnabled());
        assertEquals(string(R.string.virtual_access_button_ready), button.getText().toString());

        // The tap sends the beacon entry. The done view appears once the server accepts it, and
        // the server's count for the card has by then risen to 4.
        button.performClick();
        View done = card.findViewById(R.id.virtual_access_done);
        AppTestSupport.waitFor(() -> done.getVisibility() == View.VISIBLE);
        assertEquals(4, card(0).ingressiEffettuati);
        // After an entry the button is disabled again and the overlay is hidden.
        assertFalse(button.isEnabled());
        assertEquals(View.GONE, card.findViewById(R.id.virtual_access_loading_overlay).getVisibility());

        // a rotation leaves only the new screen's notifier on the application-wide manager
        card.recreate();
        AppTestSupport.idle();
        assertEquals(1, BeaconManager.getInstanceForApplication(card).getRangingNotifiers().size());
    }

    @Test
    public void refusedBeaconEntryShowsAccessDeniedAndDeniedLocationLimitsTheScreen() throws Exception {
        shadowOf(AppTestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        VirtualAccessActivity expired = openCard("Fisioterapia");
        // The location explanation is dismissed by hand here because the permission is then
        // denied, which explainThenGrant cannot do.
        ShadowDialog.getLatestDialog().dismiss();
        AppTestSupport.idle();
        expired.onRequestPermissionsResult(shadowOf(expired).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial brings up the limited functionality dialog and registers no ranging notifier,
        // so a beacon at this point would reach nothing.
        Dialog limited = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.limited_functionality),
                ((TextView) limited.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(BeaconManager.getInstanceForApplication(AppTestSupport.context()).getRangingNotifiers().isEmpty());

        // A grant delivered later with the last request's code still starts ranging, so the beacon
        // below reaches a notifier.
        AppTestSupport.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        expired.onRequestPermissionsResult(shadowOf(expired).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        AppTestSupport.idle();
        rangeBeacon(backend.data.ingresso.codiceBeacon);
        // The beacon code matches, but the server refuses this card with ACCESS_DENIED. The toast
        // shows, and the count stays 1 because register increments only on accepted entries.
        expired.findViewById(R.id.access_beacon_button).performClick();
        AppTestSupport.waitFor(() -> string(R.string.error_access_denied).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, card(2).ingressiEffettuati);
    }

    @Test
    public void entranceQrCodeRegistersTheEntryAndAnotherCodeIsRefused() throws Exception {
        // Location is granted before the screen opens, so the explanation checked after the tap is
        // the camera's.
        AppTestSupport.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        VirtualAccessActivity card = openCard("Piscina terapeutica");
        card.findViewById(R.id.access_qrcode_button).performClick();
        explainThenGrant(card, Manifest.permission.CAMERA, R.string.camera_permission_request_title);

        // A code other than the entrance's is refused with a toast and registers no entry.
        showQrCode("UN-ALTRO-CODICE");
        scan(card);
        assertEquals("Errore, il QRCode non corrisponde", ShadowToast.getTextOfLatestToast());

        showQrCode(backend.data.ingresso.qr);
        // Each scan needs its own tap on the button, which starts the scanner again.
        card.findViewById(R.id.access_qrcode_button).performClick();
        scan(card);
        View done = card.findViewById(R.id.virtual_access_done);
        AppTestSupport.waitFor(() -> done.getVisibility() == View.VISIBLE);
        // The server's count for the pool card shows the one accepted entry.
        assertEquals(1, card(1).ingressiEffettuati);
    }
}
