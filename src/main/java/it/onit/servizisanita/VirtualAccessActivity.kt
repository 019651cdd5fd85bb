/*
 * Lets the user register an entry for one card, either by a nearby Bluetooth beacon or by scanning
 * a QR code, and shows whether that card has already been used today. Card and user data come from
 * VirtualAccessSingleton, and the screen listens to it only while in the foreground. Each data
 * update retries the beacon search and redraws the screen. The beacon path runs from
 * searchForBeacons (permission check, then bind) to onBeaconServiceConnect (ranging), whose
 * notifier stores the last beacon seen and enables the button when its UUID matches. The QR path
 * runs from registerAccessWithQRCode (camera permission) to the scanner activity, and
 * onActivityResult checks the scanned text before sending the request.
 */
package it.onit.servizisanita

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import it.onit.servizisanita.data.VirtualAccessSingleton
import java.util.Calendar
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

/**
 * Acts as its own beacon consumer and as the listener for singleton data changes, so all callbacks
 * meet in updateInterface.
 */
class VirtualAccessActivity : AppCompatActivity(), BeaconConsumer, VirtualAccessSingleton.VirtualAccessDataListener {

    private lateinit var beaconManager: BeaconManager
    /**
     * The last* fields hold the identifiers of the most recent ranged beacon. Only the range
     * notifier sets them and nothing in this class clears them, so a beacon that has gone out of
     * range still counts.
     */
    private var lastBeaconUUID: String? = null
    private var lastBeaconId1: Int? = null
    private var lastBeaconId2: Int? = null
    /**
     * Kept so that onDestroy can remove this screen's notifier from the application-wide manager.
     */
    private var rangeNotifier: RangeNotifier? = null

    private lateinit var mCardId: String
    private lateinit var mHeaderText: TextView
    private lateinit var mLoadingOverlay: View
    private lateinit var mDoneAlert: View
    private lateinit var mAccessBeaconButton: Button

    companion object {
        private const val EXTRA_CARD_ID = "it.onit.servizisanita.VirtualAccessActivity.EXTRA_CARD_ID"
        private const val PERMISSION_REQUEST_COARSE_LOCATION = 101
        private const val PERMISSION_REQUEST_CAMERA = 102
        private const val SEARCH_QRCODE_REQUEST = 103
        /**
         * The card id is required: onCreate reads the extra with !!, so launching without it
         * throws.
         */
        fun start(context: Context, cardId: String) {
            val intent = Intent(context, VirtualAccessActivity::class.java)
            intent.putExtra(EXTRA_CARD_ID, cardId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtual_access)

        setSupportActionBar(findViewById(it.onit.servizisanita.romanomedica.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // getStringExtra returns null when the extra is missing, and !! then throws during
        // creation.
        mCardId = intent.getStringExtra(EXTRA_CARD_ID)!!


        beaconManager = BeaconManager.getInstanceForApplication(this)
        // iBeacon layout
        beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))

        mHeaderText = findViewById(R.id.virtual_access_header_text)
        mLoadingOverlay = findViewById(R.id.virtual_access_loading_overlay)
        mDoneAlert = findViewById(R.id.virtual_access_done)
        mAccessBeaconButton = findViewById(R.id.access_beacon_button)

        // Runs after the views are looked up, because updateInterface writes to all of them.
        updateInterface()
        searchForBeacons()
    }

    /**
     * Listening only between onResume and onPause keeps updates from reaching a screen in the
     * background.
     */
    override fun onPause() {
        VirtualAccessSingleton.unsubscribe(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        VirtualAccessSingleton.subscribe(this)
    }

    /**
     * Codes 103 and 0 each map to a fixed message. Code 101 also opens the profile page. Any other
     * code, including null, shows the given message, or the unknown-error text if the message is
     * null.
     */
    private fun showError(code: Int?, message: String?) {

        when(code) {
            103 -> Toast.makeText(this, getString(R.string.error_access_denied), Toast.LENGTH_LONG).show()
            0 -> Toast.makeText(this, getString(R.string.error_access_unknownerror), Toast.LENGTH_LONG).show()
            101 -> {
                WebServiziSanitaActivity.loadUrl(getString(R.string.url_profile), this, true)
                Toast.makeText(this, getString(R.string.error_access_notloggedin), Toast.LENGTH_LONG).show()
            }
            else -> {
                Toast.makeText(this, message ?: getString(R.string.error_access_unknownerror), Toast.LENGTH_LONG).show()
            }
        }

    }

    private fun updateInterface() {
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Throws if tessere is null, or if the card list has no entry or more than one entry with
        // mCardId.
        val card = VirtualAccessSingleton.tessere!!.single { it.id == mCardId }
        val headExtra = StringBuilder("")
        card.scadenza?.also {
            // %tF prints the expiry as an ISO year-month-day date.
            headExtra.append(String.format("scadenza: %tF\n", it.time))
        }
        card.ingressiPrevisti?.also {
            // Remaining entries are planned minus used, for example 10 planned and 3 used shows 7.
            // The line is left out when no planned count exists.
            headExtra.append(String.format("ingressi Rimanenti: %d", it - card.ingressiEffettuati))
        }

        mHeaderText.text = getString(R.string.virtual_access_head, VirtualAccessSingleton.userFullName, headExtra.toString())

        // The cases are checked in order: loading wins over "already entered today", which wins
        // over the beacon state.
        when {
            VirtualAccessSingleton.loaded == false -> {
                mLoadingOverlay.visibility = View.VISIBLE
                mDoneAlert.visibility = View.GONE
                setBeaconButtonEnabled(false)
            }
            card.ultimoIngresso != null && DateUtils.isToday(card.ultimoIngresso!!.timeInMillis) -> {
                mLoadingOverlay.visibility = View.GONE
                mDoneAlert.visibility = View.VISIBLE
                setBeaconButtonEnabled(false)
            }
            else -> {
                mLoadingOverlay.visibility = View.GONE
                mDoneAlert.visibility = View.GONE
                // The button is enabled only when a beacon has been seen and its UUID matches the
                // expected one, ignoring case. A null lastBeaconUUID gives false.
                setBeaconButtonEnabled(lastBeaconUUID?.equals(VirtualAccessSingleton.beaconUUID, true) == true)
            }
        }
    }

    private fun setBeaconButtonEnabled(enabled: Boolean = true) {
        // Skips the work when nothing changes, so the label always matches the enabled state.
        if(mAccessBeaconButton.isEnabled == enabled) {
            return
        }

        mAccessBeaconButton.isEnabled = enabled
        if(enabled) {
            mAccessBeaconButton.text = getString(R.string.virtual_access_button_ready)
        }
        else {
            mAccessBeaconButton.text = getString(R.string.virtual_access_button_loading)
        }
    }

    private fun searchForBeacons() {
        // The permission request is sent from the dialog's dismiss listener, so it fires however
        // the dialog closes. If the activity is finishing, no dialog appears and no request is
        // made. The early return leaves binding to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Android M Permission check
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.location_permission_request_title))
            builder.setMessage(getString(R.string.location_permission_request_body))
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setOnDismissListener {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_REQUEST_COARSE_LOCATION)
            }
            if(!isFinishing) {
                builder.show()
            }
            return
        }

        // Binding waits for a known beacon UUID. virtualAccessDataUpdated calls this again, so a
        // UUID that arrives later still leads to a bind.
        if(!VirtualAccessSingleton.beaconUUID.isNullOrEmpty()) {
            beaconManager.bind(this)
        }
    }

    fun registerAccessWithQRCode(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Android M Permission check
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.camera_permission_request_title))
            builder.setMessage(getString(R.string.camera_permission_request_body))
            builder.setPositiveButton(android.R.string.ok, null)
            // Same dialog-then-request pattern as the location check. After a grant,
            // onRequestPermissionsResult opens the scanner itself.
            builder.setOnDismissListener { requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA) }
            if(!isFinishing) {
                builder.show()
            }
            return
        }

        val qrcodeReader = Intent(this, QRCodeReaderActivity::class.java)
        startActivityForResult(qrcodeReader, SEARCH_QRCODE_REQUEST)
    }

    fun registerAccessWithBeacon(view: View) {
        // Does nothing until the range notifier has seen at least one beacon. The minor and major
        // ids may be null and are passed on as they are.
        if(lastBeaconUUID != null) {
            VirtualAccessSingleton.registerAccessFromBeacon(mCardId, lastBeaconUUID ?: "", lastBeaconId1, lastBeaconId2, this, {
                updateInterface()
            }) { code: Int?, message: String? ->
                showError(code, message)
                updateInterface()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with bind() in searchForBeacons. It runs even if no bind happened. The
        // application-wide manager keeps notifiers, so this screen's own is removed too.
        beaconManager.unbind(this)
        rangeNotifier?.let { beaconManager.removeRangeNotifier(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    /**
     * Retries the beacon bind and redraws the screen, because either the beacon UUID or the card
     * state may have changed.
     */
    override fun virtualAccessDataUpdated() {
        searchForBeacons()
        updateInterface()
    }

    override fun onBeaconServiceConnect() {
        // Only the first beacon in each ranging batch is used. Batches with no beacons leave the
        // stored values unchanged.
        beaconManager.addRangeNotifier(RangeNotifier { beacons, _ ->
            val beacon = beacons.firstOrNull()
            if(beacon != null) {
                lastBeaconUUID = beacon.id1?.toString()
                // The beacon's second and third identifiers are kept as integers for the access
                // request.
                lastBeaconId1 = beacon.id2?.toInt()
                lastBeaconId2 = beacon.id3?.toInt()
                updateInterface()
            }
        }.also { rangeNotifier = it })



        try {
            // The region matches the expected UUID as the first identifier. The null second and
            // third identifiers match any value. Identifier.parse depends on beaconUUID being
            // non-empty, which searchForBeacons checks before binding.
            beaconManager.startRangingBeaconsInRegion(Region(VirtualAccessSingleton.beaconUUID, Identifier.parse(VirtualAccessSingleton.beaconUUID), null, null))
        } catch (e: RemoteException) {
            // A failure is only logged: ranging does not start and the beacon button stays
            // disabled.
            Log.e("TestError", "beaconManager error", e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled scans, and results without a value, are ignored without any message.
        if (requestCode == SEARCH_QRCODE_REQUEST) {
            // Success!
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(QRCodeReaderActivity.ACTION_RESULT_VALUE)) {
                val code = data.getStringExtra(QRCodeReaderActivity.ACTION_RESULT_VALUE)

                // Unlike the beacon check, the scanned text must match qRCodeUUID exactly,
                // including case.
                if(code == VirtualAccessSingleton.qRCodeUUID) {
                    VirtualAccessSingleton.registerAccessFromQRCode(mCardId, code!!, this, {
                        updateInterface()
                    }) { errorCode: Int?, message: String? ->
                        showError(errorCode, message)
                        updateInterface()
                    }
                }
                else {
                    // A scan that does not match sends no request to the server.
                    Toast.makeText(this, "Errore, il QRCode non corrisponde", Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_COARSE_LOCATION -> {
                // A cancelled request delivers an empty results array. firstOrNull turns that into
                // null, so it is handled the same as a denial.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // Permission is now granted, so this call passes the check and goes on to
                    // bind.
                    searchForBeacons()
                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.limited_functionality))
                    builder.setMessage("Senza permessi di localizzazione sarà possibile effettuare l'accesso solo tramite la scansione dell'apposito QRCode.")
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.show()
                }
            }
            PERMISSION_REQUEST_CAMERA -> {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // Opens the scanner directly, the same way registerAccessWithQRCode does after
                    // its permission check.
                    startActivityForResult(Intent(this, QRCodeReaderActivity::class.java), SEARCH_QRCODE_REQUEST)
                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.limited_functionality))
                    builder.setMessage("Senza permessi per la fotocamera sarà possibile effettuare l'accesso solo tramite il segnale bluetooth.")
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.show()
                }
            }
        }
    }
}
