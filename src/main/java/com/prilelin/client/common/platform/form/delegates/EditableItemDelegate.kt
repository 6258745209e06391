/*
 * Shows one editable text field as a RecyclerView form row and links it both ways to Rx relays.
 * onCreateViewHolder inflates the row, and onBindViewHolder drops the previous bind's
 * subscriptions before wiring the icon, label, field, divider and error text to values, drawables,
 * errors and hasErrors. Typed text reaches values after a debounce, and values pushed from outside
 * are written into the field only when they differ from its text. Every bind subscription lives in
 * bindDisposables inside disposeBag, so dispose() on the delegate ends them too.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.showSoftKeyboard
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Disposable is delegated to disposeBag, so disposing this delegate disposes everything added to
 * that bag.
 */
class EditableItemDelegate(
    private val hasNext: Boolean = false,
    private val isDigit: Boolean = false,
    private val isPhone: Boolean = false,
    private val label: String? = null,
    private val hintText: String? = null,
    private val maxLength: Int = Int.MAX_VALUE,
    private val valueTextSize: Int = 16,
    private val startIcon: Drawable? = null,
    private val emptyStartIcon: Boolean = false,
    private val requestFocus: Boolean = false,
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {

    /**
     * Drawn once per instance and returned by viewType.
     */
    private val itemViewType: Int = Random.nextInt()
    private val clicksSubject = PublishRelay.create<Unit>()
    /**
     * Cleared at the start of each bind but kept inside disposeBag, so a bind's subscriptions end
     * on rebind or on dispose, whichever comes first.
     */
    private val bindDisposables = CompositeDisposable().also { disposeBag.add(it) }

    /**
     * A BehaviorRelay replays its latest item, so after a rebind the new views receive the current
     * value straight away.
     */
    val values: Relay<String> = BehaviorRelay.create()
    val drawables: Relay<Drawable> = BehaviorRelay.create()
    val errors: Relay<String> = BehaviorRelay.create()
    val hasErrors: Relay<Boolean> = BehaviorRelay.create()
    val clicks: Observable<Unit>
        get() = clicksSubject

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_form_editable, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder
        // Without this, subscriptions from an earlier bind would keep writing to views the holder
        // no longer shows.
        bindDisposables.clear()

        val imageStartIcon = viewHolder.imageStartIcon
        imageStartIcon.setImageDrawable(startIcon)
        // emptyStartIcon keeps the icon view visible even with a null drawable.
        imageStartIcon.visibility = if (startIcon != null || emptyStartIcon) View.VISIBLE else View.GONE
        imageStartIcon.clicks().subscribe(clicksSubject).addTo(bindDisposables)
        drawables.distinctUntilChanged().subscribe { icon -> imageStartIcon.setImageDrawable(icon) }.addTo(bindDisposables)

        val textLabel = viewHolder.textLabel
        textLabel.text = label
        // The label shows only when the value is non-empty and a label was given. For example,
        // "abc" with label "Name" gives true and the label becomes visible, while "" gives false
        // and it is hidden.
        values.withLatestFrom(textLabel.textChanges())
            .map { (newValue) -> newValue.isNotEmpty() && label.isNullOrEmpty().not() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(textLabel.visibility())
            .addTo(bindDisposables)

        val editTextValue = viewHolder.editTextValue

        if (requestFocus) {
            // Posting defers focus and the keyboard until the view's queued work has run.
            editTextValue.post {
                editTextValue.requestFocus()
                editTextValue.showSoftKeyboard()
            }
        }

        editTextValue.imeOptions = if (hasNext) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_UNSPECIFIED
        // isDigit is checked first, so it wins when isPhone is also true; with neither set, the
        // layout's own input type stays.
        editTextValue.inputType = when {
            isDigit -> InputType.TYPE_CLASS_NUMBER
            isPhone -> InputType.TYPE_CLASS_PHONE
            else -> editTextValue.inputType
        }
        // With the default Int.MAX_VALUE the filter sets no practical limit.
        editTextValue.filters += InputFilter.LengthFilter(maxLength)
        editTextValue.hint = hintText
        editTextValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize.toFloat())

        // The filter drops values equal to the current text, so text the user typed that comes
        // back through values does not trigger setText and reset the cursor.
        values.distinctUntilChanged()
            .withLatestFrom(editTextValue.textChanges())
            .filter { (newValue, currentTextValue) -> newValue != currentTextValue.toString() }
            .map { (newValue) -> newValue }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { newValue -> editTextValue.setText(newValue) }
            .addTo(bindDisposables)

        // skipInitialValue keeps the field's starting text out of values, and a new value is
        // published only after 300 ms without typing. debounce emits off the main thread, so the
        // value is moved back to it before it reaches values.
        editTextValue.textChanges()
            .skipInitialValue()
            .map { it.toString() }
            .debounce(TIME_TO_WAIT_MILLIS, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(values)
            .addTo(bindDisposables)

        val viewValueDivider = viewHolder.viewValueDivider
        // Maps each hasErrors item to the red or gray underline and sets it as the divider
        // background.
        hasErrors.map { hasErrors ->
            val context = viewValueDivider.context
            ContextCompat.getDrawable(
                context,
                if (hasErrors) R.drawable.underline_red else R.drawable.underline_gray
            )
        }
            .subscribe { drawable -> viewValueDivider.setBackgroundDrawable(drawable) }
            .addTo(bindDisposables)

        val textValueError = viewHolder.textValueError
        // The RxBinding visibility consumer shows the error text on true and hides it on false.
        // errors only sets the text.
        hasErrors.subscribe(textValueError.visibility()).addTo(bindDisposables)
        errors.subscribe(textValueError::setText).addTo(bindDisposables)
    }

    override val viewType: Int get() = itemViewType

    /**
     * Looks up each child view once per inflated row, so binds reuse the references.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_editableformitem_start_icon)
        val textLabel: TextView = view.findViewById(R.id.textview_editableformitem_label)
        val editTextValue: TextView = view.findViewById(R.id.edittext_editableformitem_value)
        val viewValueDivider: View = view.findViewById(R.id.view_editableformitem_value_divider)
        val textValueError: TextView = view.findViewById(R.id.textview_editableformitem_error)
    }

    companion object {
        /**
         * Quiet period in milliseconds before typed text is published to values.
         */
        private const val TIME_TO_WAIT_MILLIS = 300L
    }
}
