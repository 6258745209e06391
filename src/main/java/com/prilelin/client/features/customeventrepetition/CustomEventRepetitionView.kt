/*
 * Binds the screen for editing a custom repetition rule (interval, frequency and weekdays) to an
 * MVI state stream. Each widget property set in bindViews runs its didSet block, which subscribes
 * the widget to the inherited states stream and pushes user input into uiEvents as UiEvent
 * objects. All subscriptions go into disposeBag. A validation snackbar and a frequency bottom
 * dialog are driven by ViewModel flags, and the snackbar reference is shared with onPause, which
 * dismisses it.
 */
package com.prilelin.client.features.customeventrepetition

import android.content.Context
import android.content.getRepetitionName
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.view.showSoftKeyboard
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import ca.antonious.materialdaypicker.MaterialDayPicker
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.FrequencyItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.common.vendor.rrule.Frequency
import com.prilelin.client.common.vendor.rrule.WeekDay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class CustomEventRepetitionView(private val activity: AppCompatActivity) :
    MviCoreView<CustomEventRepetitionView.UiEvent, CustomEventRepetitionView.ViewModel>(),
    HasMenu {

    /**
     * Events sent to uiEvents. IntervalChanged carries the raw field text, not a parsed number.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object SaveClicked : UiEvent()
        object FrequencyClicked : UiEvent()
        object FrequencyValuesCanceled : UiEvent()
        class IntervalChanged(val interval: String) : UiEvent()
        class FrequencyChanged(val frequency: Frequency) : UiEvent()
        class ByDaysChanged(val byDays: List<WeekDay>) : UiEvent()
    }

    /**
     * State rendered by the view. frequencyValuesVisible opens or closes the frequency dialog, and
     * validationErrorVisible shows or hides the error snackbar.
     */
    data class ViewModel(
        val interval: String,
        val frequency: Frequency,
        val byDays: List<WeekDay>,
        val frequencyValuesVisible: Boolean,
        val validationErrorVisible: Boolean
    )

    private companion object {
        /**
         * Debounce window in milliseconds for interval typing.
         */
        private const val INPUT_DELAY = 300L
        private const val TAG_FREQUENCY_VALUES = "tag:frequency_values"
    }

    /**
     * Snackbar currently showing the validation error, or null when none is shown.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        return inflater.inflate(R.layout.fragment_custom_event_repetition, container, false)
    }

    /**
     * Each property assignment below triggers its didSet block, so subscriptions are created here
     * rather than at construction.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_customeventrepetition)
        editInterval = rootView.findViewById(R.id.edittext_customeventrepetition_interval)
        textFrequency = rootView.findViewById(R.id.textview_customeventrepetition_frequency)
        textRepeatsOn = rootView.findViewById(R.id.textview_customeventrepetition_repeats_on_label)
        pickerByDay = rootView.findViewById(R.id.daypicker_customeventrepetition_by_day)
        configureNotifications(rootView)
        configureFrequencyValuesDialog(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        // Reuses the shared add/edit menu but retitles its save item.
        menu.findItem(R.id.menuitem_save).title = activity.getString(R.string.done)
    }

    /**
     * Clearing the reference lets a later validation state create a fresh snackbar.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Two-way binding for the interval field. It also focuses the field and opens the keyboard as
     * soon as it is bound.
     */
    private var editInterval by didSet<EditText> { editText ->

        editText.requestFocus()
        editText.showSoftKeyboard()

        // The filter skips states whose interval already equals the field text, so the caret is
        // not reset and no extra text change is echoed back.
        states.map { it.interval }
            .distinctUntilChanged()
            .filter { interval -> interval != editText.text.toString() }
            .subscribe { interval ->
                editText.setText(interval)
                // Moves the caret to the end after a programmatic setText.
                editText.setSelection(editText.text.toString().length)
            }
            .addTo(disposeBag)

        // Typing reaches the state only after 300 ms without changes. Debounce emits off the main
        // thread, so observeOn returns to it before the text is read. Text equal to the latest
        // state's interval, such as the echo of the setText above, is dropped.
        editText
            .textChanges()
            .debounce(INPUT_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .withLatestFrom(states)
            .filter { (interval, state) -> interval != state.interval }
            .map { (interval) -> UiEvent.IntervalChanged(interval) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Makes the toolbar the support action bar, then maps back-arrow clicks to BackClicked.
     */
    private var toolbar by didSet<Toolbar> { toolbar ->
        activity.setSupportActionBar(toolbar)
        toolbar.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        toolbar.itemClicks()
            .map {
                // Only the save item produces an event. Any other id throws, and retry()
                // resubscribes, so the click is dropped instead of ending the stream.
                when (it.itemId) {
                    R.id.menuitem_save -> UiEvent.SaveClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Shows the localized name of the state's frequency. distinctUntilChanged compares the
     * resulting text, not the frequency.
     */
    private var textFrequency by didSet<TextView> { textView ->

        states.map { state -> textView.context.getRepetitionName(state.frequency) }
            .distinctUntilChanged()
            .subscribe { text ->
                textView.text = text
            }
            .addTo(disposeBag)

        textView.clicks()
            .map { UiEvent.FrequencyClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var pickerByDay by didSet<MaterialDayPicker> { daysPicker ->

        daysPicker.setDaySelectionChangedListener(object : MaterialDayPicker.DaySelectionChangedListener {
            override fun onDaySelectionChanged(selectedDays: List<MaterialDayPicker.Weekday>) {
                val byDays = selectedDays.map { day ->
                    WeekDay.fromDayOfWeek(day)
                }
                uiEvents.accept(UiEvent.ByDaysChanged(byDays))
            }
        })

        // The picker is shown only for weekly frequency. RxBinding's visibility consumer hides it
        // with GONE otherwise.
        states.map { state ->
            state.frequency == Frequency.Weekly
        }
            .distinctUntilChanged()
            .subscribe(daysPicker.visibility())
            .addTo(disposeBag)
    }

    /**
     * The "repeats on" label follows the same weekly-only rule as the day picker.
     */
    private var textRepeatsOn by didSet<TextView> { view ->

        states.map { state ->
            state.frequency == Frequency.Weekly
        }
            .distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    /**
     * Reacts only when validationErrorVisible flips, and on the first state. If the flag is false,
     * the view is not shown, or a snackbar is already visible, any snackbar is dismissed and
     * cleared. Otherwise an indefinite snackbar is shown. For example, false then true shows it,
     * and true then false dismisses it.
     */
    private fun configureNotifications(view: View) {
        states.distinctUntilChanged { old, new ->
            old.validationErrorVisible == new.validationErrorVisible
        }
            .subscribe { state ->
                if (!state.validationErrorVisible || !view.isShown || notificationsError?.isShown == true) {
                    notificationsError?.dismiss()
                    notificationsError = null
                    return@subscribe
                }

                notificationsError = Snackbar.make(
                    view,
                    view.resources.getString(R.string.validation_error),
                    Snackbar.LENGTH_INDEFINITE
                )
                notificationsError?.show()
            }
            .addTo(disposeBag)
    }

    /**
     * Builds a bottom list dialog with one item per Frequency value, labelled with its localized
     * name. Clicking an item emits FrequencyChanged, and cancelling emits FrequencyValuesCanceled
     * so the state can lower its visibility flag.
     */
    private fun configureFrequencyValuesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.addItemDecoration(
            CommonListPaddingDecoration(16, 0)
        )
        val adapter = SimpleTextAdapter<FrequencyItem>()

        adapter.acceptItems(
            Frequency.values()
                .map { frequency ->
                    FrequencyItem(
                        frequency,
                        context.getRepetitionName(frequency)
                    )
                }
        )

        adapter.setItemClickListener { item ->
            uiEvents.accept(UiEvent.FrequencyChanged(item.value))
        }
        dialog.setAdapter(adapter)

        states.map { state ->
            state.frequencyValuesVisible
        }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    // Checking isVisible avoids showing the dialog twice or dismissing one that is
                    // not showing.
                    visible && !dialog.isVisible -> dialog.show(activity.supportFragmentManager, TAG_FREQUENCY_VALUES)
                    !visible && dialog.isVisible -> dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        dialog.setCancelListener {
            uiEvents.accept(UiEvent.FrequencyValuesCanceled)
        }
    }
}

/**
 * Property that must be assigned before it is read; [onSet] runs with the new value on every assignment.
 */
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null until the first assignment.
        private var value: T? = null

        // Reading before any assignment throws instead of returning null.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property " + property.name + " should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Stored before onSet runs, so the callback can read the property.
            this.value = value
            onSet(value)
        }
    }
