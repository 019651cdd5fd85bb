/*
 * Shows the home screen as a two-column grid of menu tiles that stays empty until the shared
 * configuration is ready. onCreate attaches an adapter holding an empty array and requests the
 * configuration asynchronously from ConfigurationSingleton. When the configuration is ready, the
 * callback replaces the adapter's data with the configured menu items. For each item the adapter
 * binds its text and an icon looked up by name. Enabled items get a click action chosen by the
 * item's action code; disabled items get no click handler and a visible overlay.
 */
package it.onit.servizisanita

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.onit.servizisanita.data.ConfigurationSingleton
import it.onit.servizisanita.data.MenuItemDto

class HomeActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: MenuItemAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val toolbar: Toolbar = findViewById(it.onit.servizisanita.romanomedica.R.id.toolbar)
        setSupportActionBar(toolbar)

        viewManager = GridLayoutManager(this, 2)
        // Starting with an empty array gives an item count of 0, so the grid draws nothing until
        // the ready callback supplies the menu items.
        viewAdapter = MenuItemAdapter(arrayOf(), this)

        // The adapter already exists before this request, so the callback can update it whether it
        // fires before or after the adapter is attached below.
        ConfigurationSingleton.getCurrent().getLinkInterniAsynk(this@HomeActivity,
                object : ConfigurationSingleton.AppConfigurationReadyListener {
                    override fun configurationReady() {
                        viewAdapter.updateList(ConfigurationSingleton.getCurrent().getMenuItems().toTypedArray())
                    }
                })

        recyclerView = findViewById<RecyclerView>(R.id.home_listitem).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    class MenuItemAdapter(private var myDataset: Array<MenuItemDto>, private var myContext: Context) :
            RecyclerView.Adapter<MenuItemAdapter.MenuItemViewHolder>() {

        class MenuItemViewHolder(val view: View,
                                 val textView: TextView,
                                 val icon: ImageView,
                                 val disabledOverlay: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.home_item, parent, false)
            val textView: TextView = view.findViewById(R.id.home_item_text)
            val icon: ImageView = view.findViewById(R.id.home_item_icon)
            val disabledOverlay: View = view.findViewById(R.id.home_item_disabled)
            return MenuItemViewHolder(view, textView, icon, disabledOverlay)
        }

        override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
            val item = myDataset[position]
            holder.textView.text = item.testo
            holder.icon.setImageResource(getIconResourceIdFromItemDto(item))

            // Both branches set the background, the listener and the overlay because holders are
            // recycled; skipping any of them would leave a reused tile with the previous item's
            // click action or overlay.
            if (item.disabilitato) {
                holder.view.setBackgroundResource(R.drawable.home_item_background)
                holder.view.setOnClickListener(null)
                holder.disabledOverlay.visibility = View.VISIBLE
            } else {
                holder.view.setBackgroundResource(R.drawable.home_item_background_selector)
                holder.view.setOnClickListener(getActionFromItemDto(item))
                holder.disabledOverlay.visibility = View.INVISIBLE
            }
        }

        /**
         * An unrecognised action code still gets a listener, so the tile keeps its selector
         * background and reacts to touch but does nothing.
         */
        private fun getActionFromItemDto(item: MenuItemDto): View.OnClickListener {
            return when (item.azione) {
                MenuItemDto.AZIONE_GESTIONEACCESSO -> View.OnClickListener { VirtualAccessCardListActivity.start(myContext) }
                MenuItemDto.AZIONE_LINK -> View.OnClickListener { WebServiziSanitaActivity.loadUrl(item.link, myContext, true) }
                else -> View.OnClickListener { }
            }

        }

        /**
         * The type and package arguments are null, so the string from getResourceString must be a
         * fully qualified resource name; a name that matches no resource yields 0.
         */
        private fun getIconResourceIdFromItemDto(item: MenuItemDto): Int {
            return myContext.resources.getIdentifier(
                    MenuItemDto.getResourceString(item.nomeImmagine), null, null)
        }

        override fun getItemCount() = myDataset.size

        /**
         * The whole array is replaced with no per-item diff, so notifyDataSetChanged rebinds every
         * visible tile.
         */
        fun updateList(dataset: Array<MenuItemDto>) {
            myDataset = dataset
            notifyDataSetChanged()
        }
    }
}
