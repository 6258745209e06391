/*
 * Runs a contact row's importance and stay-in-touch changes through their use cases. Each result
 * is reported as one of the caller's effects, so the changed contact can be put back into the
 * caller's list.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.usecases.RemoveContactReminderUseCase
import com.prilelin.client.domain.usecases.ResetContactReminderUseCase
import com.prilelin.client.domain.usecases.UpdateContactImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateContactReminderUseCase
import io.reactivex.Observable

/**
 * The star and stay-in-touch actions of a contact row, shared by the contacts list and a
 * company's people; each list's own effects are made by the given values.
 */
internal class ContactListActions<E>(
    private val updateContactImportanceUseCase: UpdateContactImportanceUseCase,
    private val updateContactReminderUseCase: UpdateContactReminderUseCase,
    private val resetContactReminderUseCase: ResetContactReminderUseCase,
    private val removeContactReminderUseCase: RemoveContactReminderUseCase,
    private val noEffect: E,
    private val customStayInTouchRequested: E,
    private val stayInTouchValuesHidden: E,
    private val contactUpdated: (ContactEntity) -> E
) {

    /**
     * Sends the flipped flag and emits the updated copy only after the request completes. For
     * example, a contact with isImportant false is saved as true and comes back with isImportant
     * true.
     */
    fun changeContactImportance(contact: ContactEntity): Observable<E> =
        updateContactImportanceUseCase(contact.id, !contact.isImportant)
            .andThen(Observable.just<E>(contactUpdated(contact.copy(isImportant = !contact.isImportant))))

    // Custom asks for a number of days on another screen; the answer comes back as
    // ChangeRemindPeriod for the same chosen contact.
    fun changeStayInTouch(contact: ContactEntity?, period: RemindPeriodType, date: String): Observable<E> =
        when {
            // Without a chosen contact, nothing is requested and noEffect is emitted.
            contact == null -> Observable.just<E>(noEffect)
            period == RemindPeriodType.Custom -> Observable.just<E>(customStayInTouchRequested)
            // stayInTouchValuesHidden is emitted first; then the reminder is removed and the
            // contact comes back with no reminder.
            period == RemindPeriodType.Remove -> removeContactReminderUseCase(contact.id)
                .andThen(Observable.just<E>(contactUpdated(contact.copy(reminder = null))))
                .startWith(stayInTouchValuesHidden)
            // Reset sends the contact's current period, or 0 when it has no reminder, together
            // with date.
            period == RemindPeriodType.Reset -> updateReminder(
                contact, resetContactReminderUseCase(contact.id, contact.reminder?.period ?: 0, date).toObservable()
            )
            else -> updateReminder(contact, updateContactReminderUseCase(contact.id, period.period).toObservable())
        }

    fun changeRemindPeriod(contact: ContactEntity?, period: Int): Observable<E> =
        contact
            ?.let { updateReminder(it, updateContactReminderUseCase(it.id, period).toObservable()) }
            ?: Observable.just<E>(noEffect)

    /**
     * Hides the choices at once, then puts each reminder the request returns onto a copy of the
     * contact.
     */
    private fun updateReminder(contact: ContactEntity, request: Observable<ReminderEntity>): Observable<E> =
        request
            .map<E> { contactUpdated(contact.copy(reminder = it)) }
            .startWith(stayInTouchValuesHidden)
}
