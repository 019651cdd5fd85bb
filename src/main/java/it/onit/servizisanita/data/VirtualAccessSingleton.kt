/*
 * Keeps process-wide virtual access data (beacon code, QR code, full name and cards), fetches it
 * from the server and registers entries by beacon or QR code. Every request goes through
 * WebRequest, an AsyncTask that sends the cookie CookieManager holds for url_base, GETs or POSTs
 * JSON off the main thread and hands a WebResponse back in onPostExecute. loadData clears the
 * loaded flag and notifies subscribed listeners. When the reply arrives, it copies the fields and
 * notifies them again, whether or not the load succeeded. Both register calls queue their POST and
 * then call loadData.
 */
package it.onit.servizisanita.data

import android.content.Context
import android.os.AsyncTask
import android.webkit.CookieManager
import com.google.firebase.crash.FirebaseCrash
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import it.onit.servizisanita.R
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date
import kotlin.io.readText

object VirtualAccessSingleton {

    /**
     * Listeners are held until unsubscribe is called. Notifications from a reply run in
     * onPostExecute on the main thread, and the list has no locking.
     */
    private val mListeners = ArrayList<VirtualAccessDataListener>()

    /**
     * Set to false at the start of each load and to true only after a reply whose payload reports
     * success. A failed load leaves it false but keeps the earlier beaconUUID, qRCodeUUID,
     * userFullName and tessere values.
     */
    var loaded: Boolean? = false
    var beaconUUID: String? = null
    var qRCodeUUID: String? = null
    var userFullName: String? = null
    var tessere: List<Card>? = null

    /**
     * onError gets the server's own errorCode and errorMessage when the HTTP call worked but the
     * payload's success is false. Otherwise it gets WebResponse's values: errorCode 0 after a
     * caught exception, or both null when the body parsed to null.
     */
    fun loadData(context: Context, onError: ((errorCode: Int?, errorMessage: String?) -> Unit)? = null) {

        loaded = false
        // This first notification runs synchronously on the caller's thread, before the request is
        // even queued.
        notifyListenersDataChanged()

        WebRequest(
                HeaderDataResponse::class.java,
                context.getString(R.string.url_get_virtualaccess_header),
                CookieManager.getInstance().getCookie(context.getString(R.string.url_base))) { response ->
            if (response.success && response.data != null) {
                if (response.data.success) {
                    beaconUUID = response.data.codiceBeacon
                    qRCodeUUID = response.data.qr
                    userFullName = response.data.nominativo
                    // loaded turns true before tessere is filled, but both happen before the
                    // notification below, so listeners see them together.
                    loaded = true
                    tessere = response.data.tessere.map { Card(it) }
                } else {
                    onError?.invoke(response.data.errorCode, response.data.errorMessage)
                }
            } else {
                onError?.invoke(response.errorCode, response.errorMessage)
            }
            // Runs after success and after every failure, so each load gives listeners a second
            // callback.
            notifyListenersDataChanged()
        }
                .execute()

    }

    /**
     * Display form of one card, with server dates turned into Calendar. ingressiPrevisti may be
     * null, while ingressiEffettuati is a plain Int.
     */
    data class Card(
            val id: String,
            val descrizione: String,
            val scadenza: Calendar?,
            val ultimoIngresso: Calendar?,
            val ingressiPrevisti: Int?,
            val ingressiEffettuati: Int) {
        constructor(
                dto: TesseraResponse) : this(
                dto.id,
                dto.descrizione,
                dto.scadenza.toCalendar(),
                dto.ultimoIngresso.toCalendar(),
                dto.ingressiPrevisti,
                dto.ingressiEffettuati)
    }

    /**
     * Null stays null; otherwise a fresh Calendar in the default time zone and locale is set to
     * the same instant.
     */
    private fun Date?.toCalendar() = if (this != null) {
        Calendar.getInstance().apply {
            time = this@toCalendar
        }
    } else {
        null
    }

    interface VirtualAccessDataListener {
        fun virtualAccessDataUpdated()
    }

    fun subscribe(listener: VirtualAccessDataListener) {
        mListeners.add(listener)
    }

    fun unsubscribe(listener: VirtualAccessDataListener) {
        mListeners.remove(listener)
    }

    private fun notifyListenersDataChanged() = mListeners.forEach { it.virtualAccessDataUpdated() }

    /**
     * loadData runs right after the POST is queued, without waiting for its reply. onSuccess and
     * onError report only the registration; the reload gets no onError, so its failures reach only
     * the listeners.
     */
    fun registerAccessFromBeacon(cardId: String, uuid: String, id1: Int?, id2: Int?, context: Context, onSuccess: (() -> Unit)? = null, onError: ((errorCode: Int?, errorMessage: String?) -> Unit)? = null) {
        WebRequest(
                SimpleResponse::class.java,
                context.getString(R.string.url_get_virtualaccess_frombeacon),
                CookieManager.getInstance().getCookie(context.getString(R.string.url_base)),
                RegisterAccesFromBeaconRequest(
                        id = cardId,
                        codice = uuid,
                        id1 = id1,
                        id2 = id2)) { response -> reportSuccessOrError(response, onSuccess, onError) }
                .execute()
        loadData(context)
    }

    /**
     * Same flow as the beacon variant, sending the card id together with the QR value.
     */
    fun registerAccessFromQRCode(cardId: String, uuid: String, context: Context, onSuccess: (() -> Unit)? = null, onError: ((errorCode: Int?, errorMessage: String?) -> Unit)? = null) {
        WebRequest(
                SimpleResponse::class.java,
                context.getString(R.string.url_get_virtualaccess_fromqrcode),
                CookieManager.getInstance().getCookie(context.getString(R.string.url_base)),
                RegisterAccesFromQRCodeRequest(
                        id = cardId,
                        qr = uuid
                )
        ) { response -> reportSuccessOrError(response, onSuccess, onError) }
                .execute()
        loadData(context)
    }

    /**
     * Two levels of failure. A failed request or a null body passes WebResponse's errorCode and
     * errorMessage, while a parsed reply whose success is false passes the server's own values.
     */
    private fun reportSuccessOrError(response: WebResponse<SimpleResponse>, onSuccess: (() -> Unit)? = null, onError: ((errorCode: Int?, errorMessage: String?) -> Unit)? = null) {
        if (response.success && response.data != null) {
            if (response.data.success) {
                onSuccess?.invoke()
            } else {
                onError?.invoke(response.data.errorCode, response.data.errorMessage)
            }

        } else {
            onError?.invoke(response.errorCode, response.errorMessage)
        }

    }

    @Suppress("unused")
    data class HeaderDataResponse(
            @SerializedName("success") val success: Boolean,
            @SerializedName("errorCode") val errorCode: Int?,
            @SerializedName("errorMessage") val errorMessage: String?,
            @SerializedName("qr") val qr: String,
            @SerializedName("codiceBeacon") val codiceBeacon: String,
            @SerializedName("maggioreBeacon") val maggioreBeacon: Int,
            @SerializedName("minoreBeacon") val minoreBeacon: Int,
            @SerializedName("nominativo") val nominativo: String,
            @SerializedName("tessere") val tessere: List<TesseraResponse>)

    /**
     * Gson parses scadenza and ultimoIngresso with the pattern set in doInBackground. That pattern
     * has no zone field, so the text is read in the device's default time zone.
     */
    @Suppress("unused")
    data class TesseraResponse(
            @SerializedName("id") val id: String,
            @SerializedName("descrizione") val descrizione: String,
            @SerializedName("scadenza") val scadenza: Date?,
            @SerializedName("ultimoIngresso") val ultimoIngresso: Date?,
            @SerializedName("ingressiPrevisti") val ingressiPrevisti: Int?,
            @SerializedName("ingressiEffettuati") val ingressiEffettuati: Int)

    class RegisterAccesFromBeaconRequest(
            val id: String,
            val codice: String,
            val id1: Int?,
            val id2: Int?)

    @Suppress("unused")
    class SimpleResponse(
            val success: Boolean, val errorCode: Int, val errorMessage: String)

    class RegisterAccesFromQRCodeRequest(
            val id: String, val qr: String)

    /**
     * success covers only the HTTP exchange and JSON parsing; whether the server accepted the
     * operation is carried inside data.
     */
    class WebResponse<T>(
            val success: Boolean,
            val errorCode: Int?,
            val errorMessage: String?,
            val data: T?)

    /**
     * A null data means a GET; any other value is serialized with Gson and sent as the POST body.
     */
    class WebRequest<T>(
            val responseType: Class<T>,
            val url: String,
            val cookies: String?,
            val data: Any?,
            val onResponse: (WebResponse<T>) -> Unit) : AsyncTask<Void, Void, WebResponse<T>>() {

        constructor(
                responseType: Class<T>,
                url: String,
                cookies: String?,
                onResponse: (WebResponse<T>) -> Unit) : this(responseType, url, cookies, null, onResponse)

        override fun doInBackground(vararg params: Void?): WebResponse<T> {
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
            return try {
                val requestUrl = URL(url)
                // Without a body the request is a GET, otherwise the body is POSTed as JSON
                if (data == null) {
                    // Only the GET branch reads the body with readText; the POST branch hands the
                    // reader to Gson directly. Both close the reader, and with it the stream.
                    val connection = requestUrl.openConnection() as HttpURLConnection
                    connection.addRequestProperty("Content-Type", "application/json")
                    connection.addRequestProperty("Cookie", cookies)
                    // Any status other than 200, including other 2xx codes, becomes an
                    // IOException. The catch below turns it into a failed WebResponse with
                    // errorCode 0 and this text as errorMessage.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException(String.format("http error code: %d, error message: %s",
                                connection.responseCode, connection.responseMessage))
                    }
                    // An empty body makes Gson return null. That gives success true with null
                    // data, which callers treat as failure with null error values.
                    WebResponse(true, null, null,
                            gson.fromJson(InputStreamReader(connection.inputStream).use { it.readText() }, responseType))
                } else {
                    val connection = requestUrl.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.addRequestProperty("Content-Type", "application/json")
                    connection.addRequestProperty("Cookie", cookies)
                    connection.doInput = true
                    connection.doOutput = true
                    // The body is fully written before responseCode is read, because reading the
                    // status is what completes the exchange.
                    val stream = BufferedOutputStream(connection.outputStream)
                    val writer = BufferedWriter(OutputStreamWriter(stream, "UTF-8"))
                    writer.use {
                        gson.toJson(data, it)
                        it.flush()
                    }
                    stream.close()
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException(String.format("http error code: %d, error message: %s",
                                connection.responseCode, connection.responseMessage))
                    }
                    WebResponse(true, null, null,
                            InputStreamReader(connection.inputStream).use { gson.fromJson(it, responseType) })
                }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                FirebaseCrash.report(e)
                WebResponse<T>(false, 0, e.localizedMessage, null)
            } catch (e: IOException) {
                e.printStackTrace()
                FirebaseCrash.report(e)
                WebResponse<T>(false, 0, e.localizedMessage, null)
            }
        }

        // Runs on the main thread, so every onResponse callback, and with it every listener
        // notification after a reply, happens there.
        override fun onPostExecute(result: WebResponse<T>) {
            super.onPostExecute(result)
            onResponse(result)
        }
    }

}
