/*
 * Builds the share-via-promotion screen as an MVI view: after the layout is inflated, bindViews
 * assigns each delegated view property, and each assignment runs that property's setup block. The
 * setup blocks turn clicks into uiEvents and subscribe to states. The text list and the image list
 * each get a HeterogeneousAdapter that receives a new list only when its items change. A separate
 * states subscription shows or dismisses a video dialog whenever promotionVideoVisible flips, and
 * cancelling the dialog sends HideVideoClicked back. Every subscription is added to disposeBag.
 */
package com.prilelin.client.features.shareviapromotion

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter.Item
import com.prilelin.client.common.platform.recyclerview.decorations.CommonHorizontalListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ShareViaPromotionView(
        private val activity: AppCompatActivity,
        private val fragmentManager: FragmentManager
) : MviCoreView<ShareViaPromotionView.UiEvent, ShareViaPromotionView.ViewModel>() {

    sealed class UiEvent {
        object CloseScreenClicked : UiEvent()
        object StopRemindingClicked : UiEvent()
        object ShowVideoClicked : UiEvent()
        object HideVideoClicked : UiEvent()
    }

    data class ViewModel(
            val textItems: List<Item>,
            val imageItems: List<Item>,
            val promotionVideoVisible: Boolean,
            val promotionVideoLink: String
    )

    class PromotionTextItem(val text: String) : Item
    class PromotionImageItem(val image: Drawable?) : Item
    class PromotionVideoItem(val image: Drawable?, val videoLink: String) : Item

    /**
     * Non-null only while a dialog shown by this view is open; it is set back to null whenever the
     * dialog is dismissed here.
     */
    private var shareViaPromotionVideoDialog: ShareViaPromotionVideoDialog? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_share_via_promotion, container, false)

    /**
     * Each assignment below goes through the bindView setter, so it also runs that property's
     * wiring code.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_shareviapromotion)
        listTexts = rootView.findViewById(R.id.recyclerview_shareviapromotion_texts)
        listImages = rootView.findViewById(R.id.recyclerview_shareviapromotion_images)
        textRemindLater = rootView.findViewById(R.id.textview_shareviapromotion_remindlater)
        textThank = rootView.findViewById(R.id.textview_shareviapromotion_thanks)

        configurePromotionVideoDialog()
    }

    /**
     * Installs the toolbar as the support action bar and reports navigation clicks as
     * CloseScreenClicked.
     */
    private var toolbar: Toolbar by bindView {
        activity.setSupportActionBar(it)

        it.navigationClicks()
                .map { UiEvent.CloseScreenClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private var listTexts: RecyclerView by bindView {
        // Decorations are cleared first because the setup runs on every assignment, and padding
        // would otherwise stack up on repeated binds.
        it.removeItemDecorations()
        it.addItemDecoration(CommonListPaddingDecoration(16, 16))

        val adapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<PromotionTextItem, Item>(R.layout.item_promotion_text) {
                val textMessage: TextView = findViewById(R.id.textview_itempromotiontext_message)

                bind {
                    textMessage.text = item.text
                }
            })
        }

        // Text lists are compared with equalTo, so a state that changes other fields does not
        // resubmit the same text items.
        states
                .distinctUntilChanged { a, b -> a.textItems.equalTo(b.textItems) }
                .subscribe { adapter.accept(it.textItems) }
                .addTo(disposeBag)

        it.adapter = adapter
    }

    private var listImages: RecyclerView by bindView {
        it.removeItemDecorations()
        it.addItemDecoration(CommonHorizontalListPaddingDecoration(16, 16))
        // Lays the image items out horizontally, unlike the vertical text list.
        it.layoutManager = LinearLayoutManager(it.context, RecyclerView.HORIZONTAL, false)

        val adapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<PromotionImageItem, Item>(R.layout.item_promotion_image) {
                val image: ImageView = findViewById(R.id.imageview_itempromotionimage)
                val imagePlay: ImageView = findViewById(R.id.imageview_itempromotionimage_play)

                // The listener is attached once per created holder rather than on each bind, and
                // it always sends ShowVideoClicked whichever row was tapped.
                imagePlay.setOnClickListener { uiEvents.accept(UiEvent.ShowVideoClicked) }

                bind {
                    image.setImageDrawable(item.image)
                    // Only the row at adapter position 0 shows the play icon: position 0 is
                    // visible and position 1 onward is hidden.
                    imagePlay.visibility(bindingAdapterPosition == 0)

                }
            })
        }

        states
                .distinctUntilChanged { a, b -> a.imageItems.equalTo(b.imageItems) }
                .subscribe { adapter.accept(it.imageItems) }
                .addTo(disposeBag)

        it.adapter = adapter
    }

    /**
     * Sends the same CloseScreenClicked event as toolbar navigation.
     */
    private var textRemindLater: TextView by bindView { textView ->
        textView.clicks()
                .map { UiEvent.CloseScreenClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    /**
     * Sends StopRemindingClicked instead of only closing the screen.
     */
    private var textThank: TextView by bindView { textView ->
        textView.clicks()
                .map { UiEvent.StopRemindingClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }

    private fun configurePromotionVideoDialog() {
        // The subscription reacts only when the visibility flag changes, so a change to the link
        // alone is ignored. For example, going from false to true with no dialog shows one, and
        // going from true to false dismisses it and clears the field. A true value that arrives
        // while a dialog is still held takes the else branch and dismisses it.
        states
                .distinctUntilChanged { previousState, newState -> previousState.promotionVideoVisible == newState.promotionVideoVisible }
                .subscribe { viewState ->
                    shareViaPromotionVideoDialog = if (shareViaPromotionVideoDialog == null && viewState.promotionVideoVisible) {
                        ShareViaPromotionVideoDialog.show(fragmentManager, viewState.promotionVideoLink).apply {
                            // Cancelling tells the state to hide the video, and the resulting
                            // false emission clears the stored reference.
                            cancelListener = { uiEvents.accept(UiEvent.HideVideoClicked) }
                        }

                    } else {
                        shareViaPromotionVideoDialog?.dismiss()
                        null
                    }
                }
                .addTo(disposeBag)
    }

}

// Holds a view that must be set before it is read and runs the setup block each time a view is assigned.
private inline fun <T : Any> bindView(crossinline onBind: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // Stays null until the first assignment.
            private var value: T? = null

            // Fails fast if the property is read before bindViews has assigned it.
            override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                    value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                this.value = value
                // Runs after the value is stored, so setup code that reads the property sees the
                // new view, and it runs again on every assignment.
                onBind(value)
            }
        }
