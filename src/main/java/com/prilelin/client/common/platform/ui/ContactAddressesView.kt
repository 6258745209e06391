/*
 * Shows a vertical list of contact addresses in the inflated recycler container. Each row carries
 * a label built from the capitalized type, plus the address itself, and a tap reports that address
 * through a callback. The view keeps no state of its own: every call to setAddresses builds a new
 * layout manager, padding decoration and adapter, so it can be called again with a fresh list.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration

class ContactAddressesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        // setAddresses finds its RecyclerView through the recyclerview_container id in this
        // inflated layout.
        View.inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setAddresses(addresses: List<AddressItem>, locationClick: (String?) -> Unit) {
        findViewById<RecyclerView>(R.id.recyclerview_container).run {
            layoutManager = LinearLayoutManager(context)
            // Clearing decorations first stops repeated calls from stacking one padding decoration
            // per call on the same RecyclerView.
            removeItemDecorations()
            addItemDecoration(CommonListPaddingDecoration(0, 14))

            adapter = HeterogeneousAdapter().apply {
                // The single delegate accepts only AddressItem entries; its three views are looked
                // up once per view holder and reused by every bind.
                addDelegate(adapterDelegate<AddressItem, HeterogeneousAdapter.Item>(R.layout.item_contact_address) {
                    itemView.setOnClickListener {
                        // item is read when the tap happens, so a recycled holder reports the
                        // address it currently shows.
                        locationClick(item.address)
                    }
                    val iconAddress = findViewById<ImageView>(R.id.imageview_itemcontactaddress_address_icon)
                    val textAddressType = findViewById<TextView>(R.id.textview_itemcontactaddress_address_type)
                    val textAddress = findViewById<TextView>(R.id.textview_itemcontactaddress_address)
                    bind {
                        // Only the first address shows the icon; others keep its space
                        iconAddress.visibility = if (adapterPosition == 0) View.VISIBLE else View.INVISIBLE
                        // The type is capitalized before it goes into the address_type string, so
                        // "home" is formatted as "Home".
                        textAddressType.text = resources.getString(R.string.address_type, item.type.capitalize())
                        textAddress.text = item.address
                    }
                })
                setItems(addresses)
            }
        }
    }

    class AddressItem(val type: String, val address: String) : HeterogeneousAdapter.Item
}
