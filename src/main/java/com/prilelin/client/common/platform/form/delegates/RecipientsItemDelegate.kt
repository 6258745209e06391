/*
 * Presents a form row in which the user builds a list of recipients, shown as wrapping chips
 * followed by an autocomplete input field, and links that row to Rx relays owned by the delegate.
 * Callers push the current recipients, the suggestions and the query into BehaviorRelays and read
 * chip taps, suggestion picks and end-hint taps from publish-backed observables. The input field
 * writes debounced typed text back into the query relay and takes programmatic text from it, so
 * one relay carries the query in both directions. Per-bind subscriptions sit in a holder's
 * composite, and the nested adapter's subscriptions sit in the delegate's disposeBag; disposing
 * the delegate ends both.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.flexbox.FlexboxLayoutManager
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.itemClickEvents
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.entities.ParticipantEntity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.collections.equalTo
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Every icon and hint argument is optional, and disposing this delegate disposes the bag passed
 * in, or the one it creates.
 */
class RecipientsItemDelegate(
    private val startIcon: Drawable? = null,
    private val endIcon: Drawable? = null,
    private val hintText: String? = null,
    private val hintEndText: String? = null,
    private val hintEndVisible: Boolean = true,
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {

    /**
     * Chosen at random for each instance, so two recipient fields in one form will almost always
     * report different view types.
     */
    private val itemViewType = Random.nextInt()

    /**
     * BehaviorRelays replay their latest value on subscribe, so a freshly bound view shows the
     * current recipients, suggestions and query at once.
     */
    val values: Relay<List<ParticipantEntity>> = BehaviorRelay.create()
    val suggestedValues: Relay<List<ParticipantEntity>> = BehaviorRelay.create()
    val queryValues: Relay<String> = BehaviorRelay.create()

    /**
     * One flag drives both the end icon and the end hint text.
     */
    val hintEndVisibilityValue: Relay<Boolean> = BehaviorRelay.create()

    /**
     * The relays stay private and are exposed as plain Observables, so outside code can only read
     * these events.
     */
    private val recipientClicksSubject = PublishRelay.create<ParticipantEntity>()
    val recipientClicks: Observable<ParticipantEntity> = recipientClicksSubject
    private val suggestedClicksSubject = PublishRelay.create<ParticipantEntity>()
    val suggestedClicks: Observable<ParticipantEntity> = suggestedClicksSubject
    private val hintEndClicksSubject = PublishRelay.create<Unit>()
    val hintEndClicks: Observable<Unit> = hintEndClicksSubject

    override val viewType: Int get() = itemViewType

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_recipinets, parent, false)

        return ViewHolder(view)
    }

    /**
     * Clearing bindings ends the previous bind's subscriptions when a holder is reused. The nested
     * adapter and its subscriptions are built only on the first bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as ViewHolder).run {
            bindings.clear()
            imageStartIcon.run {
                setImageDrawable(startIcon)
                isVisible = startIcon != null
            }
            imageEndIcon.run {
                setImageDrawable(endIcon)
                isVisible = endIcon != null
                hintEndVisibilityValue
                    .distinctUntilChanged()
                    .subscribe(visibility())
                    .addTo(bindings)
            }
            textHint.run {
                text = hintText
            }
            textEndHint.run {
                text = hintEndText
                // This static default stays in effect until hintEndVisibilityValue emits. Because
                // the relay replays its value, a value that was already set overrides it right
                // away.
                isVisible = hintEndVisible

                hintEndVisibilityValue
                    .distinctUntilChanged()
                    .subscribe(visibility())
                    .addTo(bindings)

                clicks().subscribe(hintEndClicksSubject).addTo(bindings)
            }

            listRecipients.run {
                layoutManager = FlexboxLayoutManager(context)

                // Removing decorations first means repeated binds leave exactly one padding
                // decoration, not a growing stack.
                removeItemDecorations()
                addItemDecoration(RecipientListPaddingDecoration)
                itemAnimator = null

                if (adapter == null) adapter = HeterogeneousAdapter().apply {
                    addDelegate(adapterDelegate<RecipientItem, HeterogeneousAdapter.Item>(R.layout.item_recipient) {
                        // item is read when the click happens, so a recycled chip reports the
                        // recipient it shows now.
                        itemView.clicks()
                            .map { item.recipient }
                            .subscribe(recipientClicksSubject)
                            .addTo(disposeBag)

                        val imageviewAvatar = findViewById<AvatarView>(R.id.imageview_itemrecipient_avatar)
                        val textviewName = findViewById<TextView>(R.id.textview_itemrecipient_name)

                        bind {
                            with(item.recipient) {
                                imageviewAvatar.setAvatar(
                                    avatarUrl,
                                    name,
                                    AVATAR_TEXT_SIZE,
                                    AVATAR_CORNER_RADIUS
                                )
                                // A name of "Ann" with externalId "a1" gives "Ann <a1>". An empty
                                // name gives just "<a1>".
                                textviewName.text =
                                    "${name.takeIf { it.isNotEmpty() }
                                        ?.let { "$it " }.orEmpty()}<${externalId}>"
                            }
                        }
                    })
                    addDelegate(adapterDelegate<InputRecipientItem, HeterogeneousAdapter.Item>(R.layout.item_input_recipient) {
                        val autocompletetextviewName =
                            findViewById<AutoCompleteTextView>(R.id.autocompletetextview_itemrecipient_name)

                        bind {
                            // Stops the field from restoring its own saved text; its text comes
                            // from the query relay instead.
                            autocompletetextviewName.setFreezesText(false)
                        }

                            // The clicked position indexes the latest suggestion list, the same
                            // list the ArrayAdapter below is built from.
                            autocompletetextviewName.itemClickEvents()
                                .withLatestFrom(suggestedValues) { event, items ->
                                    items[event.position]
                                }
                                .subscribe(suggestedClicksSubject)
                                .addTo(disposeBag)

                            // Writes a new query into the field only when it differs from the
                            // field's current text. For example, if the query is reset to "" while
                            // the field holds "an", setText("") runs; a query equal to the typed
                            // text is dropped, which breaks the loop with the typing stream below.
                            queryValues.distinctUntilChanged().withLatestFrom(autocompletetextviewName.textChanges())
                                .filter { (query, newQuery) -> query != newQuery.toString() }
                                .map { (query) -> query }
                                .subscribe(autocompletetextviewName::setText)
                                .addTo(disposeBag)

                            // skipInitialValue keeps a bind from echoing existing text. The
                            // debounce sends only text that has been still for 200 ms, and
                            // observeOn returns it to the main thread, which the setText
                            // subscriber above needs.
                            autocompletetextviewName.textChanges()
                                .skipInitialValue()
                                .map { it.toString() }
                                .debounce(200, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(queryValues)
                                .addTo(disposeBag)

                            // Each new suggestion list, with equal lists filtered out by equalTo,
                            // rebuilds the dropdown using the same label format as the chips.
                            // Posting showDropDown runs it on a later main-thread pass, after the
                            // adapter swap.
                            suggestedValues
                                .distinctUntilChanged { a, b -> a.equalTo(b) }
                                .subscribe {
                                    autocompletetextviewName.setAdapter(
                                        ArrayAdapter(
                                            context,
                                            android.R.layout.simple_list_item_1,
                                            it.map { recipient ->
                                                "${recipient.name
                                                    .takeIf { it.isNotEmpty() }
                                                    ?.let { "$it " }
                                                    .orEmpty()}<${recipient.externalId}>"
                                            }
                                        )
                                    )

                                    autocompletetextviewName.post {
                                        autocompletetextviewName.showDropDown()
                                    }
                                }
                                .addTo(disposeBag)
                    })

                    // The input item is always appended last. Two recipients give [RecipientItem,
                    // RecipientItem, InputRecipientItem].
                    values
                        .distinctUntilChanged { a, b -> a.equalTo(b) }
                        .subscribe {
                            setItems(it.map(::RecipientItem) + InputRecipientItem)
                        }
                        .addTo(disposeBag)
                }
            }
        }
    }

    /**
     * Every holder's bindings composite belongs to disposeBag, so this also ends all per-bind
     * subscriptions.
     */
    override fun dispose() {
        disposeBag.dispose()
    }

    override fun isDisposed(): Boolean {
        return disposeBag.isDisposed
    }

    class RecipientItem(val recipient: ParticipantEntity) : HeterogeneousAdapter.Item

    object InputRecipientItem : HeterogeneousAdapter.Item

    /**
     * An inner class, so its bindings composite can register itself with the enclosing disposeBag.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_recipinetsformitem_start_icon)
        val imageEndIcon: ImageView = view.findViewById(R.id.imageview_recipinetsformitem_end_icon)
        val textHint: TextView = view.findViewById(R.id.textview_recipinetsformitem_hint)
        val textEndHint: TextView = view.findViewById(R.id.textview_recipinetsformitem_hint_end)
        val listRecipients: RecyclerView = view.findViewById(R.id.recyclerview_recipinetsformitem_value)
        /**
         * Per-holder subscriptions, cleared on each bind and disposed together with the delegate.
         */
        val bindings = CompositeDisposable().also { disposeBag.add(it) }
    }

    /**
     * Puts padding around each chip and the input item in the Flexbox list.
     */
    object RecipientListPaddingDecoration : PaddingItemDecoration(0, 4, 4, 0) {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // With 3 items the last position is 2.
            val lastItemPosition = parent.adapter?.itemCount?.minus(1) ?: false
            val isLast = parent.getChildAdapterPosition(view) == lastItemPosition

            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(topPadding)
            outRect.right = view.dip(rightPadding)
            // The last item takes the top padding as its bottom padding
            outRect.bottom = view.dip(if (isLast) topPadding else bottomPadding)
        }
    }

    private companion object {
        /**
         * Text size and corner radius passed to AvatarView.setAvatar for each chip.
         */
        const val AVATAR_TEXT_SIZE = 13
        const val AVATAR_CORNER_RADIUS = 6
    }
}
