/*
 * Shows the user's virtual access cards from VirtualAccessSingleton in a list and opens
 * VirtualAccessActivity for the card the user taps. onCreate connects a RecyclerView to a
 * CardListAdapter and asks the singleton to load data; the load callback shows an error and closes
 * the screen. Between onResume and onPause the activity is subscribed as a listener, and each
 * update callback runs updateInterface. updateInterface either keeps the loading overlay up,
 * closes the screen when there are no cards, or passes the cards to the adapter. When any card was
 * last used today, the adapter puts a header row before the cards and shifts every card position
 * by one.
 */
package it.onit.servizisanita

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.onit.servizisanita.data.VirtualAccessSingleton
import java.util.Calendar

class VirtualAccessCardListActivity : AppCompatActivity(), VirtualAccessSingleton.VirtualAccessDataListener {

    private lateinit var recyclerView: RecyclerView
    /**
     * Starts with no cards so it can be attached in onCreate before any data exists; assigning its
     * dataSet later refreshes the list.
     */
    private var viewAdapter = CardListAdapter(arrayOf())
    private lateinit var mLoadingOverlay: View

    override fun virtualAccessDataUpdated() {
        updateInterface()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtual_access_card_list)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val viewManager = LinearLayoutManager(this)

        mLoadingOverlay = findViewById(R.id.virtual_access_loading_overlay)

        recyclerView = findViewById<RecyclerView>(R.id.virtual_access_card_list).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify the viewAdapter
            adapter = viewAdapter
        }
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // The callback takes a code and a message, passes them to showError and then closes this
        // screen.
        VirtualAccessSingleton.loadData(this) { code, message ->
            showError(code, message)
            finish()
        }
    }

    /**
     * Unsubscribing here, paired with subscribing in onResume, stops update callbacks from
     * reaching the activity while it is not in the foreground.
     */
    override fun onPause() {
        VirtualAccessSingleton.unsubscribe(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        VirtualAccessSingleton.subscribe(this)
    }


    private fun updateInterface() {
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        // While the singleton reports that it has not loaded, the overlay stays visible and the
        // list is left unchanged.
        if(VirtualAccessSingleton.loaded == false) {
            mLoadingOverlay.visibility = View.VISIBLE
            return
        }
        // Once data has loaded, tessere is asserted non-null; an empty list closes the screen with
        // a message instead of showing an empty list.
        if(VirtualAccessSingleton.tessere!!.size < 1) {
            // case when user has no valid cards.
            showError(null, getString(R.string.error_access_no_cards))
            finish()
            return
        }

        // The dataSet setter recomputes the header flag and notifies the RecyclerView, so this one
        // assignment redraws the whole list.
        viewAdapter.dataSet = VirtualAccessSingleton.tessere!!.toTypedArray()
        mLoadingOverlay.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Codes 101, 103 and 0 each map to a fixed message, and 101 also opens the profile URL first.
     * Any other code, including null, shows the given message or falls back to the unknown-error
     * text. For example, updateInterface calls showError(null, text), which shows that text.
     */
    private fun showError(code : Int? = null, message: String? = null) {
        if (code == 101) {
            val url = getString(R.string.url_profile)
            WebServiziSanitaActivity.loadUrl(url, this, true)
            Toast.makeText(this, getString(R.string.error_access_notloggedin), Toast.LENGTH_LONG).show()
        } else if (code == 103) {
            Toast.makeText(this, getString(R.string.error_access_denied), Toast.LENGTH_LONG).show()
        } else if (code == 0) {
            Toast.makeText(this, getString(R.string.error_access_unknownerror), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, message ?: getString(R.string.error_access_unknownerror), Toast.LENGTH_LONG).show()
        }
    }

    inner class CardListAdapter(dataSet: Array<VirtualAccessSingleton.Card>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // True if the first element should count as a header and therefore not a card.
        var hasAccessToday : Boolean = false
        /**
         * Holds the most recently created header view, set by HeaderViewHolder when it is
         * constructed.
         */
        var headerView : View? = null
        var dataSet : Array<VirtualAccessSingleton.Card> = dataSet
            set(value) {
                field = value
                hasAccessToday = hasAccessToday(value)
                notifyDataSetChanged()
            }

        private fun hasAccessToday(cards : Array<VirtualAccessSingleton.Card>): Boolean {
            // A card counts only when ultimoIngresso is set and its time falls on the current day,
            // as judged by DateUtils.isToday.
            return cards.any { it.ultimoIngresso != null && DateUtils.isToday(it.ultimoIngresso!!.timeInMillis) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // viewType comes from getItemViewType, which only returns ITEM_HEADER or ITEM_CARD;
            // any other value throws.
            when (viewType) {
                ITEM_HEADER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.virtual_access_card_list_header, parent, false)
                    return HeaderViewHolder(view)
                }
                ITEM_CARD -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.virtual_access_card_list_item, parent, false) as ViewGroup
                    return CardViewHolder(view)
                }
                else -> throw RuntimeException("Invalid item type")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(holder) {
                is HeaderViewHolder -> {}
                is CardViewHolder -> {
                    // Since we may be showing a header view, shift position by 1 if there is a header view.
                    if(hasAccessToday) {
                        holder.bind(dataSet[position - 1])
                    } else holder.bind(dataSet[position])
                }
                else -> throw RuntimeException("Invalid item type")
            }


        }

        override fun getItemViewType(position: Int): Int {
            if(hasAccessToday && position == 0) {
                return ITEM_HEADER
            } else {
                return ITEM_CARD
            }
        }

        override fun getItemCount(): Int {
            // Example: with 3 cards, one of them used today, there are 4 rows. Row 0 is the
            // header, and rows 1 to 3 show cards 0 to 2.
            return dataSet.size + if (hasAccessToday) 1 else 0
        }

        inner class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            init {
                headerView = view
            }
        }

        inner class CardViewHolder(val view: ViewGroup) : RecyclerView.ViewHolder(view) {
            private val text1: TextView = view.findViewById(R.id.text1)
            private val text2: TextView = view.findViewById(R.id.text2)
            private val accessedIcon: ImageView = view.findViewById(R.id.access_done_icon)

            fun bind(dto: VirtualAccessSingleton.Card) {
                text1.text = dto.descrizione
                // Builds the second text line from the optional expiry date and the remaining
                // entries; if both are missing, the line is empty.
                val text2s = StringBuilder("")
                if (dto.scadenza != null) {
                    // %tF formats the expiry Calendar's Date as year-month-day, such as
                    // 2024-01-31.
                    text2s.append(String.format("scadenza: %tF\n", dto.scadenza!!.time))
                }
                if (dto.ingressiPrevisti != null) {
                    val rimanenti =
                        dto.ingressiPrevisti!! - dto.ingressiEffettuati
                    text2s.append(String.format("ingressi Rimanenti: %d", rimanenti))
                }
                text2.text = text2s.toString()

                if(dto.ultimoIngresso != null && DateUtils.isToday(dto.ultimoIngresso!!.timeInMillis)) {
                    accessedIcon.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
                    // the icon keep the same layout.
                    accessedIcon.visibility = View.INVISIBLE
                }

                // The listener is replaced on every bind, so a recycled row opens the card it
                // currently shows.
                view.setOnClickListener(View.OnClickListener {
                    VirtualAccessActivity.start(
                        this@VirtualAccessCardListActivity,
                        dto.id
                    )
                })
            }

        }
    }

    companion object {
        /**
         * Launches this list screen from any Context, passing no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, VirtualAccessCardListActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * View-type values shared by getItemViewType and onCreateViewHolder.
         */
        const val ITEM_HEADER = 0
        const val ITEM_CARD = 1
    }
}
