/*
 * Shows the workflow filter list with its empty text, loading group and error snackbar, all driven
 * by the states stream. bindViews assigns three view properties, and each assignment (through
 * bindWith) subscribes that view to states, with every subscription added to disposeBag. Row
 * clicks are pushed to uiEvents as UiEvent values. bindViews must run before any of these
 * properties is read, because the getter throws until the property is assigned.
 */
package com.prilelin.client.features.contacts.filter.workflows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.getPipelineColorResourceId
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ContactsWorkflowsView : MviCoreView<ContactsWorkflowsView.UiEvent, ContactsWorkflowsView.ViewModel>() {

    sealed class UiEvent {
        class WorkflowClicked(val workflow: ContactsPipelineEntity) : UiEvent()
        object InAnyWorkflowClicked : UiEvent()
    }

    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val isEmpty: Boolean,
        val error: Throwable?
    )

    /**
     * Snackbar for the error now on screen, or null when none is shown; it is cleared on pause and
     * when the error goes away.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_contacts_workflows, container, false)

    override fun bindViews(rootView: View) {
        with(rootView) {
            listWorkflows = findViewById(R.id.recyclerview_contactsworkflows)
            textEmptyList = findViewById(R.id.textview_contactsworkflows_empty_list)
            groupProgress = findViewById(R.id.group_contactsworkflows_loading)

            configureNotifications(this)
        }
    }

    /**
     * Only the snackbar is dismissed. Because configureNotifications filters out repeated errors,
     * a later state with the same error does not show it again.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * States are compared by error with ==, so a new snackbar appears only when the error changes.
     * For the states E, E, null, it is shown once and then dismissed. An error that arrives while
     * the view is not shown takes the else branch and shows nothing.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { previous, next -> previous.error == next.error }
            .subscribe { model ->
                if (model.error != null && view.isShown) {
                    // An AppError supplies its own message; any other Throwable gets the generic
                    // string.
                    val message = if (model.error is AppError)
                        model.error.messageError
                    else
                        view.resources.getString(R.string.something_went_wrong_error)

                    // A snackbar still on screen is replaced by the new error's.
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).apply {
                        show()
                    }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }.addTo(disposeBag)
    }

    // Not-null property that runs the given block on the view each time it is assigned.
    private inline fun <T : Any> bindWith(crossinline onBind: T.() -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // Stays null until the first assignment, so getValue throws IllegalStateException if
            // it is read too early.
            private var value: T? = null

            override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

            // The block runs again on each assignment, which adds another set of subscriptions
            // each time.
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                this.value = value
                value.onBind()
            }
        }

    private var listWorkflows: RecyclerView by bindWith {
        // Two delegates share one row layout and are chosen by item class: AnyWorkflowItem or
        // WorkflowItem.
        adapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<AnyWorkflowItem, HeterogeneousAdapter.Item>(R.layout.item_contacts_workflows_filter) {
                itemView.setOnClickListener {
                    uiEvents.accept(UiEvent.InAnyWorkflowClicked)
                }

                val iconWorkflow = findViewById<ImageView>(R.id.imageview_itemcontactsworkflowsfilter_icon)
                val textName = findViewById<TextView>(R.id.textview_itemcontactsworkflowsfilter_name)

                bind {
                    iconWorkflow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lead_purple_borderless))

                    textName.setText(R.string.in_any_workflow)

                    itemView.isSelected = item.isSelected
                }
            })

            addDelegate(adapterDelegate<WorkflowItem, HeterogeneousAdapter.Item>(R.layout.item_contacts_workflows_filter) {
                itemView.setOnClickListener {
                    uiEvents.accept(UiEvent.WorkflowClicked(item.workflow))
                }

                val iconWorkflow = findViewById<ImageView>(R.id.imageview_itemcontactsworkflowsfilter_icon)
                val textName = findViewById<TextView>(R.id.textview_itemcontactsworkflowsfilter_name)

                bind {
                    // mutate() keeps the tint on this row's drawable from reaching other users of
                    // the same drawable resource.
                    val iconDrawable = ContextCompat.getDrawable(context, R.drawable.background_circle_gray)?.mutate()

                    val colorWorkflow = iconWorkflow.getPipelineColorResourceId(item.workflow.color)

                    // Falls back to light_blue when no color resource is resolved for the
                    // workflow; SRC_IN tints the circle's shape with that color.
                    iconDrawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(context, colorWorkflow ?: R.color.light_blue),
                        BlendModeCompat.SRC_IN
                    )

                    iconWorkflow.setImageDrawable(iconDrawable)

                    textName.setText(item.workflow.name)

                    itemView.isSelected = item.isSelected
                }
            })

            // The adapter receives a new list only when equalTo reports that the items differ from
            // the previous state.
            states
                .distinctUntilChanged { previous, next -> previous.items.equalTo(next.items) }
                .subscribe { accept(it.items) }
                .addTo(disposeBag)
        }

        // The list stays visible while it has items or is loading. With empty items and isLoading
        // false, the list is hidden.
        states
            .map { it.items.isNotEmpty() || it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * The empty-list text follows isEmpty alone, regardless of isLoading.
     */
    private var textEmptyList: View by bindWith {
        states
            .map { it.isEmpty }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * The progress group is visible exactly while isLoading is true.
     */
    private var groupProgress: Group by bindWith {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * The "in any workflow" row, which carries only whether it is selected.
     */
    class AnyWorkflowItem(val isSelected: Boolean) : HeterogeneousAdapter.Item

    class WorkflowItem(
        val workflow: ContactsPipelineEntity,
        val isSelected: Boolean
    ) : HeterogeneousAdapter.Item
}
