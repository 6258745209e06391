/*
 * Keeps the state of one contact form tab and turns user actions on it into field edits, picker
 * visibility changes and avatar uploads, following the MVICore wish, effect and state flow. Each
 * wish goes unchanged to Actor, which returns a stream of effects; Reducer folds each effect into
 * State, PostProcessor may answer an effect with a follow-up wish, and NewsPublisher reports field
 * and avatar changes outward. A Show wish stores its field in selectedFieldId, so it must be
 * handled before the matching Change wish that carries only a value. The Actor's interrupter relay
 * is shared across its calls and is used to cut short company suggestion searches.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.Manifest
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DataFieldMembers
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.usecases.ChooseImageFileUseCase
import com.prilelin.client.domain.usecases.GetContactsCompanySuggestionsUseCase
import com.prilelin.client.domain.usecases.RemoveContactAvatarUseCase
import com.prilelin.client.domain.usecases.searchCompanySuggestions
import com.prilelin.client.domain.usecases.UpdateContactAvatarUseCase
import com.prilelin.client.domain.usecases.UploadFileUseCase
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageFeature.Effect
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageFeature.News
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageFeature.State
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageFeature.Wish
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.UUID

/**
 * One tab of the contact form: its fields, the pickers that edit them and, on the info tabs, the
 * contact's photo. Every change of the fields is published as FieldsUpdated, so the form that
 * saves the contact always holds this tab's current fields.
 */
class AddEditContactDataPageFeature(
    state: State,
    chooseImageFileUseCase: ChooseImageFileUseCase,
    uploadFileUseCase: UploadFileUseCase,
    updateContactAvatarUseCase: UpdateContactAvatarUseCase,
    removeContactAvatarUseCase: RemoveContactAvatarUseCase,
    getContactsCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase,
    permission: RxPermission
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = state,
    wishToAction = { it },
    actor = Actor(
        chooseImageFileUseCase = chooseImageFileUseCase,
        uploadFileUseCase = uploadFileUseCase,
        updateContactAvatarUseCase = updateContactAvatarUseCase,
        removeContactAvatarUseCase = removeContactAvatarUseCase,
        getContactsCompanySuggestionsUseCase = getContactsCompanySuggestionsUseCase,
        permission = permission
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // Every wish is also the feature's action, because wishToAction passes it through as it is,
    // and Actor handles each case of this class.
    sealed class Wish {
        object ShowChangePhotoMenu : Wish()
        object HideChangePhotoMenu : Wish()
        /**
         * The registry owner is handed to chooseImageFileUseCase, which opens the image chooser
         * from that owner.
         */
        class ChangePhoto(val registryOwner: ActivityResultRegistryOwner) : Wish()
        object RemovePhoto : Wish()
        class UpdateAvatarFromSocialPhoto(val url: String) : Wish()

        class ChangeTextField(val fieldId: String, val value: String) : Wish()
        class AddGroupField(val groupId: String) : Wish()
        class AddField(val fieldId: String) : Wish()
        class DeleteField(val fieldId: String) : Wish()

        class ShowFieldModifiers(val fieldId: String) : Wish()
        class ChangeFieldModifier(val modifier: String) : Wish()
        object HideFieldModifiers : Wish()

        /**
         * The value passed here is stored as selectedFieldValue, so the list opens with the
         * field's current value marked.
         */
        class ShowFieldValues(val fieldId: String, val value: String?) : Wish()
        class ChangeFieldValue(val value: String) : Wish()
        object HideFieldValues : Wish()

        class ShowFieldPrimaryValues(val fieldId: String) : Wish()
        /**
         * A null value is written to every field of the selected field's name in the same way as
         * any other value.
         */
        class ChangeFieldPrimaryValue(val value: String?) : Wish()
        object HideFieldPrimaryValues : Wish()

        class ChangeDateTimeFieldValue(val value: String?) : Wish()
        class ShowDatePicker(val fieldId: String) : Wish()
        object HideDatePicker : Wish()
        class ShowTimePicker(val fieldId: String) : Wish()
        object HideTimePicker : Wish()
        /**
         * Closes both date and time pickers in one wish; PostProcessor sends it after any date or
         * time change, which does not say which picker was open.
         */
        object HideDateTimePicker : Wish()

        class ShowUsers(val fieldId: String) : Wish()
        class ChangeUserFieldValue(val value: String?) : Wish()
        object HideUsers : Wish()

        class ShowCountries(val fieldId: String) : Wish()
        object HideCountries : Wish()
        class ChangeCountryFieldValue(val value: String) : Wish()
        class ChangeStreetFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangeCityFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangeStateFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangeZipFieldValue(val fieldId: String, val value: String) : Wish()

        /**
         * A null company is allowed and is stored as selectedCompany when the dates are shown.
         */
        class ShowCompanyPeriodDates(val fieldId: String, val company: ContactCompanyEntity?) : Wish()
        object HideCompanyPeriodDates : Wish()
        class ChangeCompanyPeriodFieldValue(val startDate: String?, val endDate: String?, val isPresent: Boolean) : Wish()
        class ChangeCompanyNameFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangeTitleFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangePrimaryCompany(val fieldId: String) : Wish()
        /**
         * Besides the view, PostProcessor sends this wish after every company name change that
         * produced FieldsUpdated, passing the typed text as the query.
         */
        class SearchCompanySuggestions(val fieldId: String, val query: String) : Wish()

        class ChangeOnFieldFocus(val fieldId: String) : Wish()
    }

    // Effects are produced only by Actor, and Reducer handles every case.
    sealed class Effect {
        /**
         * Returned when a wish finds nothing to change; the Reducer keeps the state as it is, and
         * PostProcessor and NewsPublisher return null for it.
         */
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()

        /**
         * Carries the whole new field list, which the Reducer puts in place of State.fields.
         */
        class FieldsUpdated(val fields: List<DataFieldMemberEntity>) : Effect()

        class ChangePhotoMenuVisibilityChanged(val visible: Boolean) : Effect()
        /**
         * Sets photoPath to the local file at once and marks loading until the upload ends with
         * ContactAvatarAdded, ContactAvatarUpdated or an error.
         */
        class PhotoChosen(val photoPath: String) : Effect()
        /**
         * Emitted for a contact with no id yet; the Reducer only ends loading, and the attachment
         * travels on as news.
         */
        class ContactAvatarAdded(val attachment: AttachmentEntity) : Effect()
        /**
         * The Reducer takes the contact and its avatarUrl as the new photoPath, so a null url also
         * clears the shown photo.
         */
        class ContactAvatarUpdated(val contact: ContactEntity) : Effect()

        /**
         * Each Shown effect below stores its field id in selectedFieldId, which the value wishes
         * for that picker then read.
         */
        class FieldModifiersShown(val fieldId: String, val modifiers: List<String>) : Effect()
        object FieldModifiersHidden : Effect()
        class FieldValuesShown(val fieldId: String, val value: String?, val values: List<String>) : Effect()
        object FieldValuesHidden : Effect()
        class FieldPrimaryValuesShown(val fieldId: String, val value: String?, val values: List<Pair<String, String>>) : Effect()
        object FieldPrimaryValuesHidden : Effect()

        class DatePickerShown(val fieldId: String) : Effect()
        object DatePickerHidden : Effect()
        class TimePickerShown(val fieldId: String) : Effect()
        object TimePickerHidden : Effect()

        class UsersShown(val fieldId: String) : Effect()
        object UsersHidden : Effect()
        class CountriesShown(val fieldId: String) : Effect()
        object CountriesHidden : Effect()

        class CompanyPeriodDatesShown(val fieldId: String, val company: ContactCompanyEntity?) : Effect()
        object CompanyPeriodDatesHidden : Effect()
        /**
         * Keeps its own field id, apart from selectedFieldId, so that suggestions neither open nor
         * close any picker.
         */
        class SuggestedCompaniesShown(val fieldId: String, val companies: List<String>) : Effect()
    }

    /**
     * The first nine values come from the screen (FeaturesModule builds them by position). The
     * pickers and lists share selectedFieldId; value wishes that carry no field id edit the field
     * it names.
     */
    data class State(
        val screenType: ScreenType,
        val contactType: ContactType,
        val contact: ContactEntity?,
        val fields: List<DataFieldMemberEntity>,
        val users: List<UserEntity>,
        val socialProfileAvatars: List<Pair<SocialNetworksType, String>>,
        val countries: List<String>,
        val isContactInfo: Boolean,
        val photoPath: String?,
        val selectedFieldId: String? = null,
        val selectedFieldModifiers: List<String> = emptyList(),
        val selectedFieldValue: String? = null,
        val selectedFieldValues: List<String> = emptyList(),
        val selectedFieldPrimaryValue: String? = null,
        val selectedFieldPrimaryValues: List<Pair<String, String>> = emptyList(),
        val selectedCompany: ContactCompanyEntity? = null,
        val suggestedCompanies: List<String> = emptyList(),
        val suggestedCompaniesFieldId: String? = null,
        val fieldModifiersVisible: Boolean = false,
        val fieldValuesVisible: Boolean = false,
        val fieldPrimaryValuesVisible: Boolean = false,
        val datePickerVisible: Boolean = false,
        val timePickerVisible: Boolean = false,
        val usersVisible: Boolean = false,
        val countriesVisible: Boolean = false,
        val companyPeriodDatesVisible: Boolean = false,
        val changePhotoMenuVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // The three kinds of news the tab sends to its listeners: a new avatar attachment, a contact
    // with a changed avatar, and the current fields.
    sealed class News {
        class ContactAvatarAdded(val attachment: AttachmentEntity) : News()
        class ContactAvatarUpdated(val contact: ContactEntity) : News()
        class FieldsUpdated(val fields: List<DataFieldMemberEntity>) : News()
    }

    // One Actor lives as long as its feature, so the interrupter relay below is shared by every
    // call to invoke.
    class Actor(
        private val chooseImageFileUseCase: ChooseImageFileUseCase,
        private val uploadFileUseCase: UploadFileUseCase,
        private val updateContactAvatarUseCase: UpdateContactAvatarUseCase,
        private val removeContactAvatarUseCase: RemoveContactAvatarUseCase,
        private val getContactsCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase,
        private val permission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Fired before a text change or a new suggestion search, so results for an old company
         * name never overwrite newer ones.
         */
        private val interrupter = PublishRelay.create<Unit>()

        /**
         * Picks the effect stream for the wish; for example, ShowUsers("f1") gives one
         * UsersShown("f1"), which the Reducer turns into selectedFieldId = "f1" and usersVisible =
         * true.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            val effects: Observable<Effect> = when (wish) {
                // The photo menu is closed here and also as the first effect of every change or
                // removal of the photo below.
                Wish.ShowChangePhotoMenu -> Observable.just(Effect.ChangePhotoMenuVisibilityChanged(true))
                Wish.HideChangePhotoMenu -> Observable.just(Effect.ChangePhotoMenuVisibilityChanged(false))
                is Wish.ChangePhoto -> changePhoto(wish.registryOwner, state)
                // Needs no wish data: the state tells whether the contact already has an id.
                Wish.RemovePhoto -> removePhoto(state)
                is Wish.UpdateAvatarFromSocialPhoto -> updateAvatarFromSocialPhoto(wish.url, state)
                is Wish.ChangeTextField -> changeTextField(wish.fieldId, wish.value, state)
                is Wish.AddGroupField -> addGroupField(wish.groupId, state)
                is Wish.AddField -> addField(wish.fieldId, state)
                is Wish.DeleteField -> fieldsUpdated(DataFieldMembers.deleteField(wish.fieldId, state.fields))
                is Wish.ShowFieldModifiers -> showFieldModifiers(wish.fieldId, state)
                is Wish.ChangeFieldModifier -> changeFieldModifier(wish.modifier, state)
                // This Hide wish and the others below are also sent by PostProcessor after a value
                // is chosen in the matching picker.
                Wish.HideFieldModifiers -> Observable.just(Effect.FieldModifiersHidden)
                is Wish.ShowFieldValues -> showFieldValues(wish.fieldId, wish.value, state)
                is Wish.ChangeFieldValue -> fieldsUpdated(DataFieldMembers.changeFieldValue(state.selectedFieldId, wish.value, state.fields))
                // Hiding clears selectedFieldId as well, so a ChangeFieldValue arriving after this
                // edits no field.
                Wish.HideFieldValues -> Observable.just(Effect.FieldValuesHidden)
                is Wish.ShowFieldPrimaryValues -> showFieldPrimaryValues(wish.fieldId, state)
                is Wish.ChangeFieldPrimaryValue -> changeFieldPrimaryValue(wish.value, state)
                // Closes the primary value list without changing any field.
                Wish.HideFieldPrimaryValues -> Observable.just(Effect.FieldPrimaryValuesHidden)
                // A cleared date is stored as one empty value.
                is Wish.ChangeDateTimeFieldValue -> fieldsUpdated(DataFieldMembers.changeDateTimeFieldValue(state.selectedFieldId, wish.value, state.fields))
                is Wish.ShowDatePicker -> Observable.just(Effect.DatePickerShown(wish.fieldId))
                // Also clears selectedFieldId, even when another picker set it.
                Wish.HideDatePicker -> Observable.just(Effect.DatePickerHidden)
                is Wish.ShowTimePicker -> Observable.just(Effect.TimePickerShown(wish.fieldId))
                // Also clears selectedFieldId, like the date picker.
                Wish.HideTimePicker -> Observable.just(Effect.TimePickerHidden)
                // Emits two effects in this order; the Reducer applies both, so both pickers end
                // hidden and the selection is cleared.
                Wish.HideDateTimePicker -> Observable.fromArray(Effect.DatePickerHidden, Effect.TimePickerHidden)
                is Wish.ShowUsers -> Observable.just(Effect.UsersShown(wish.fieldId))
                is Wish.ChangeUserFieldValue -> fieldsUpdated(DataFieldMembers.changeUserFieldValue(state.selectedFieldId, wish.value, state.fields))
                // Closes the user list and clears the selection.
                Wish.HideUsers -> Observable.just(Effect.UsersHidden)
                is Wish.ShowCountries -> Observable.just(Effect.CountriesShown(wish.fieldId))
                // Closes the country list and clears the selection.
                Wish.HideCountries -> Observable.just(Effect.CountriesHidden)
                // The country comes from a picker, so it goes to the field the picker was opened
                // for; street, city, state and zip are typed in place and name their field.
                is Wish.ChangeCountryFieldValue -> fieldsUpdated(DataFieldMembers.changeCountryFieldValue(state.selectedFieldId, wish.value, state.fields))
                is Wish.ChangeStreetFieldValue -> changeFieldText(state, wish.fieldId, { it.address?.street.orEmpty() == wish.value }) {
                    // This block runs only when the stored street differs from the typed text; for
                    // example, a stored "Main St" and a typed "Main St" give no effect at all.
                    DataFieldMembers.changeStreetFieldValue(wish.fieldId, wish.value, state.fields)
                }
                is Wish.ChangeCityFieldValue -> changeFieldText(state, wish.fieldId, { it.address?.city.orEmpty() == wish.value }) {
                    // Runs only when the stored city differs from the typed text.
                    DataFieldMembers.changeCityFieldValue(wish.fieldId, wish.value, state.fields)
                }
                is Wish.ChangeStateFieldValue -> changeFieldText(state, wish.fieldId, { it.address?.state.orEmpty() == wish.value }) {
                    // Runs only when the stored state part of the address differs from the typed
                    // text.
                    DataFieldMembers.changeStateFieldValue(wish.fieldId, wish.value, state.fields)
                }
                is Wish.ChangeZipFieldValue -> changeFieldText(state, wish.fieldId, { it.address?.zip.orEmpty() == wish.value }) {
                    // Runs only when the stored zip differs from the typed text.
                    DataFieldMembers.changeZipFieldValue(wish.fieldId, wish.value, state.fields)
                }
                is Wish.ShowCompanyPeriodDates -> Observable.just(Effect.CompanyPeriodDatesShown(wish.fieldId, wish.company))
                // Closes the period dialog and clears both the selected field and the selected
                // company.
                Wish.HideCompanyPeriodDates -> Observable.just(Effect.CompanyPeriodDatesHidden)
                is Wish.ChangeCompanyPeriodFieldValue -> fieldsUpdated(
                    DataFieldMembers.changeCompanyPeriodFieldValue(state.selectedFieldId, wish.startDate, wish.endDate, wish.isPresent, state.fields)
                )
                is Wish.ChangeCompanyNameFieldValue -> changeFieldText(state, wish.fieldId, { it.company?.companyName.orEmpty() == wish.value }) {
                    // A changed name yields FieldsUpdated, which makes PostProcessor start a
                    // suggestion search for the same text.
                    DataFieldMembers.changeCompanyNameFieldValue(wish.fieldId, wish.value, state.fields)
                }
                is Wish.ChangeTitleFieldValue -> changeFieldText(state, wish.fieldId, { it.company?.title.orEmpty() == wish.value }) {
                    // Runs only when the stored title differs from the typed text.
                    DataFieldMembers.changeTitleFieldValue(wish.fieldId, wish.value, state.fields)
                }
                is Wish.ChangePrimaryCompany -> changePrimaryCompany(wish.fieldId, state)
                is Wish.SearchCompanySuggestions -> searchCompanySuggestions(wish.fieldId, wish.query)
                is Wish.ChangeOnFieldFocus -> fieldsUpdated(DataFieldMembers.changeOnFieldFocus(wish.fieldId, state.fields))
            }
            // Each wish's stream passes through the shared onError helper with ClearErrors and a
            // mapping of a failure to ErrorOccurred, which the Reducer stores in error while
            // ending loading; observeOn delivers the effects to the Reducer on the Android main
            // thread, whatever thread a use case emits on.
            return effects
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Publishes the fields after an edit. The edits change the field with the given id in
         * place; no field has a null id, so a wish that comes with no selected field changes
         * nothing.
         */
        private fun fieldsUpdated(fields: List<DataFieldMemberEntity>): Observable<Effect> =
            Observable.just(Effect.FieldsUpdated(fields))

        /**
         * The address and company inputs report their text again each time their row is bound
         * (an empty input for a part that has no value yet). A text that changes nothing gives no
         * effect at all, not even an unchanged state, so the rows are not bound again for it (which
         * would report the text again) and an untouched part stays empty.
         */
        private fun changeFieldText(
            state: State,
            fieldId: String,
            unchanged: (DataFieldMemberEntity) -> Boolean,
            change: () -> List<DataFieldMemberEntity>
        ): Observable<Effect> =
            if (state.fields.firstOrNull { it.fieldId == fieldId }?.let(unchanged) == true) Observable.empty()
            else fieldsUpdated(change())

        /**
         * Uses the field id from the wish, not selectedFieldId, so it works with no picker open.
         */
        private fun changeTextField(fieldId: String, value: String, state: State): Observable<Effect> {
            // stop suggester if it is active
            interrupter.accept(Unit)
            // Editing a field also undoes an earlier delete.
            return fieldsUpdated(DataFieldMembers.changeTextField(fieldId, value, state.fields))
        }

        /**
         * A new contact has no id yet: the uploaded photo goes back to the form, which sets it
         * once the contact is created. A saved contact gets it at once.
         */
        private fun changePhoto(registryOwner: ActivityResultRegistryOwner, state: State): Observable<Effect> =
            permission.requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMap { result ->
                    if (permission.isGranted(result.name())) {
                        // Effects come in this order: the menu closes as soon as permission is
                        // granted, PhotoChosen follows once a file is picked, and after the upload
                        // either ContactAvatarUpdated or ContactAvatarAdded arrives.
                        chooseImageFileUseCase(registryOwner)
                            .toObservable()
                            .flatMap { photoPath ->
                                uploadFileUseCase(photoPath)
                                    .flatMapObservable { attachment ->
                                        val contact = state.contact
                                        // A null contact or one with an empty id takes the else
                                        // branch and keeps the attachment for later.
                                        if (contact != null && contact.id.isNotEmpty()) {
                                            // The url returned by the use case becomes the
                                            // contact's avatarUrl, and through the Reducer it
                                            // becomes photoPath.
                                            updateContactAvatarUseCase(contact.id, avatarAttachmentId = attachment.dataId)
                                                .map<Effect> { Effect.ContactAvatarUpdated(contact.copy(avatarUrl = it)) }
                                                .toObservable()
                                        } else {
                                            // No server call is made for the avatar here;
                                            // NewsPublisher passes the attachment on as news.
                                            Observable.just<Effect>(Effect.ContactAvatarAdded(attachment))
                                        }
                                    }
                                    .startWith(Effect.PhotoChosen(photoPath))
                            }
                            .startWith(Effect.ChangePhotoMenuVisibilityChanged(false))
                    } else {
                        // A denied permission fails the stream with this error, which invoke turns
                        // into ErrorOccurred.
                        Observable.error<Effect>(StoragePermissionRequiredError())
                    }
                }

        /**
         * A saved contact loses its avatar on the server first, and only then is the contact with
         * a null avatarUrl emitted.
         */
        private fun removePhoto(state: State): Observable<Effect> {
            // Read once, so both branches work on the contact as it was when the wish arrived.
            val contact = state.contact
            // The same saved-contact test as in changePhoto: a non-null contact with a non-empty
            // id.
            return if (contact != null && contact.id.isNotEmpty()) {
                // The menu closes at once through startWith, before the removal call completes.
                removeContactAvatarUseCase(contact.id)
                    .andThen(Observable.just<Effect>(Effect.ContactAvatarUpdated(contact.copy(avatarUrl = null))))
                    .startWith(Effect.ChangePhotoMenuVisibilityChanged(false))
            } else {
                // With no contact yet, a placeholder with an empty id and the tab's contact type
                // is emitted, so State.contact becomes non-null; its empty id still sends later
                // photo wishes down this local branch.
                Observable.fromArray(
                    Effect.ChangePhotoMenuVisibilityChanged(false),
                    Effect.ContactAvatarUpdated((contact ?: ContactEntity("", recordType = state.contactType)).copy(avatarUrl = null))
                )
            }
        }

        /**
         * A contact not saved yet keeps the picture's url, and the form sets it once the contact
         * is created.
         */
        private fun updateAvatarFromSocialPhoto(url: String, state: State): Observable<Effect> {
            // Read once, so both branches work on the contact as it was when the wish arrived.
            val contact = state.contact
            // The same saved-contact test as in changePhoto and removePhoto.
            return if (contact != null && contact.id.isNotEmpty()) {
                // Sends the url itself, not an attachment id, and uses the url the use case
                // returns as the new avatarUrl.
                updateContactAvatarUseCase(contact.id, avatarUrl = url)
                    .map<Effect> { Effect.ContactAvatarUpdated(contact.copy(avatarUrl = it)) }
                    .toObservable()
                    .startWith(Effect.ChangePhotoMenuVisibilityChanged(false))
            } else {
                // Emits the menu closing and then the placeholder or unsaved contact with the
                // social url, all without a server call.
                Observable.fromArray(
                    Effect.ChangePhotoMenuVisibilityChanged(false),
                    Effect.ContactAvatarUpdated((contact ?: ContactEntity("", recordType = state.contactType)).copy(avatarUrl = url))
                )
            }
        }

        /**
         * Inserts a new blank field right after the last field of the group. When that field is
         * the group's empty placeholder, the new field takes its place and the placeholder moves
         * down.
         */
        private fun addGroupField(groupId: String, state: State): Observable<Effect> {
            // Works on a copy so that the current state's list is left as it is; for example, with
            // fields [A(g1), B(g1), C(g2)] and groupId g1, B is last, so the new field goes to
            // index 2, or to index 1 (pushing B to 2) if B is the empty placeholder.
            val fields = state.fields.toMutableList()
            state.fields
                .lastOrNull { it.groupId == groupId }
                ?.let { dataField ->
                    val position = fields.indexOf(dataField)
                    // For the placeholder, inserting at its own index puts the new field before
                    // it, which moves the placeholder down.
                    val newPosition = if (dataField.isEmptyGroup) position else position + 1
                    // A group with no fields adds nothing, yet FieldsUpdated is still emitted with
                    // the unchanged list.
                    fields.add(newPosition, newField(dataField))
                }
            // The new list is emitted directly, with the same effect that fieldsUpdated builds.
            return Observable.just(Effect.FieldsUpdated(fields))
        }

        /**
         * Adds another value of a multi-valued field, after its last value.
         */
        private fun addField(fieldId: String, state: State): Observable<Effect> {
            // For example, with phone values [p1, p2, email] and fieldId p1, the last phone of the
            // same group is p2, so the new field goes to index 2; an unknown fieldId adds nothing.
            val fields = state.fields.toMutableList()
            state.fields
                .firstOrNull { it.fieldId == fieldId }
                ?.let { field -> state.fields.last { it.name == field.name && it.groupId == field.groupId } }
                ?.let { dataField ->
                    fields.add(fields.indexOf(dataField) + 1, newField(dataField))
                }
            return Observable.just(Effect.FieldsUpdated(fields))
        }

        /**
         * A copy of the given field with a new client-side id and no value; employment fields
         * start with an empty company, and the contact info groups with the first modifier of
         * their kind.
         */
        private fun newField(dataField: DataFieldMemberEntity): DataFieldMemberEntity {
            // The random UUID keeps the new id apart from every other field in the list; isFocused
            // asks for focus on the new field, and isAdded marks it as created on this screen.
            return dataField.copy(
                fieldId = UUID.randomUUID().toString(),
                modifier = DataFieldMembers.newFieldModifier(dataField),
                value = if (dataField.isContactEmploymentField()) dataField.emptyCompanyValue else null,
                isAdded = true,
                isRemoved = false,
                isFocused = true,
                isEmptyGroup = false,
                isPrimary = false
            )
        }

        /**
         * Delegates the choice of options to DataFieldMembers and opens the list for this field.
         */
        private fun showFieldModifiers(fieldId: String, state: State): Observable<Effect> {
            // Computed from the current fields at the moment the list opens.
            val modifiers = DataFieldMembers.fieldModifiers(fieldId, state.fields)
            // The Reducer stores fieldId as selectedFieldId, which the later ChangeFieldModifier
            // edits.
            return Observable.just(Effect.FieldModifiersShown(fieldId, modifiers))
        }

        /**
         * For social fields the chosen option is the network, which is the field's name.
         */
        private fun changeFieldModifier(modifier: String, state: State): Observable<Effect> =
            fieldsUpdated(DataFieldMembers.changeFieldModifier(state.selectedFieldId, modifier, state.fields))

        /**
         * The options come from DataFieldMembers; the value from the wish is passed through
         * unchanged.
         */
        private fun showFieldValues(fieldId: String, value: String?, state: State): Observable<Effect> {
            // Computed from the current fields at the moment the list opens.
            val values = DataFieldMembers.fieldValues(fieldId, state.fields)
            // The Reducer stores the field id, the current value and the options.
            return Observable.just(Effect.FieldValuesShown(fieldId, value, values))
        }

        /**
         * The values offered are the non-empty values of every field of the same name, each with
         * the field's kind so that the list can show it.
         */
        private fun showFieldPrimaryValues(fieldId: String, state: State): Observable<Effect> {
            // An unknown id gives NoEffect, so no list opens.
            val field = state.fields.firstOrNull { it.fieldId == fieldId }
                ?: return Observable.just(Effect.NoEffect)
            // For example, two phone fields holding [1, 2] and [2, ""] offer 1 and 2 once each;
            // removed fields are skipped.
            val values = state.fields
                .filter { it.name == field.name && !it.isRemoved }
                .flatMap { it.value.orEmpty() }
                .filter { it.isNotEmpty() }
                .distinct()
                .map { field.fieldType.fieldKind to it }
            // The field's current primary value is passed along so the list can mark it.
            return Observable.just(Effect.FieldPrimaryValuesShown(fieldId, field.primaryValue, values))
        }

        /**
         * The primary value belongs to the field name, so every field of that name gets it.
         */
        private fun changeFieldPrimaryValue(value: String?, state: State): Observable<Effect> {
            // With no selected field, the list is just closed; no FieldsUpdated is emitted, so
            // PostProcessor sends nothing.
            val selected = state.fields.firstOrNull { it.fieldId == state.selectedFieldId }
                ?: return Observable.just(Effect.FieldPrimaryValuesHidden)
            // The field objects are the ones held by the current state and are changed in place;
            // map only builds the new list that is emitted.
            val fields = state.fields.map { field ->
                if (field.name == selected.name) field.primaryValue = value
                // Every field is kept, changed or not, so the list keeps its length and order.
                field
            }
            // PostProcessor answers this effect with HideFieldPrimaryValues.
            return Observable.just(Effect.FieldsUpdated(fields))
        }

        /**
         * One company of the contact is its primary one.
         */
        private fun changePrimaryCompany(fieldId: String, state: State): Observable<Effect> {
            // For example, with three employment fields whose second is primary, choosing the
            // third makes it primary and the second not; a chosen field with no company gets a new
            // company marked primary.
            val fields = state.fields.map { field ->
                if (field.fieldId == fieldId) {
                    // The chosen field is marked primary whatever kind of field it is.
                    field.company = field.company?.copy(isPrimary = true) ?: ContactCompanyEntity(isPrimary = true)
                } else if (field.isContactEmploymentField() && field.company?.isPrimary == true) {
                    // Only employment fields that are primary now are changed; these fields are
                    // changed in place like those in changeFieldPrimaryValue.
                    field.company = field.company?.copy(isPrimary = false)
                }
                // Every field is kept, so the list keeps its length and order.
                field
            }
            // No picker follow-up applies, since PostProcessor lists no case for
            // ChangePrimaryCompany.
            return Observable.just(Effect.FieldsUpdated(fields))
        }

        /**
         * The shared interrupter and NoEffect go to the suggestion helper along with the query.
         */
        private fun searchCompanySuggestions(fieldId: String, query: String): Observable<Effect> =
            getContactsCompanySuggestionsUseCase.searchCompanySuggestions(query, interrupter, Effect.NoEffect) {
                // Each result carries the field id it was searched for, so the Reducer stores it
                // in suggestedCompaniesFieldId.
                Effect.SuggestedCompaniesShown(fieldId, it)
            }
    }

    // Maps each effect to a new State with copy and calls no use case.
    object Reducer : (State, Effect) -> State {
        /**
         * Gives one state for each effect, in the order the Actor emits them.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                // The state is returned unchanged.
                Effect.NoEffect -> state
                // Sets only the loading flag.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // Keeps loading as it is and drops only the error.
                Effect.ClearErrors -> state.copy(error = null)
                is Effect.FieldsUpdated -> state.copy(fields = effect.fields)
                is Effect.ChangePhotoMenuVisibilityChanged -> state.copy(changePhotoMenuVisible = effect.visible)
                is Effect.PhotoChosen -> state.copy(photoPath = effect.photoPath, isLoading = true)
                is Effect.ContactAvatarAdded -> state.copy(isLoading = false)
                is Effect.ContactAvatarUpdated -> state.copy(
                    contact = effect.contact,
                    photoPath = effect.contact.avatarUrl,
                    isLoading = false
                )
                is Effect.FieldModifiersShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedFieldModifiers = effect.modifiers,
                    fieldModifiersVisible = true
                )
                // Every hidden effect resets selectedFieldId, so one picker at a time holds a
                // selection.
                Effect.FieldModifiersHidden -> state.copy(
                    selectedFieldId = null,
                    selectedFieldModifiers = emptyList(),
                    fieldModifiersVisible = false
                )
                is Effect.FieldValuesShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedFieldValue = effect.value,
                    selectedFieldValues = effect.values,
                    fieldValuesVisible = true
                )
                // Also drops the value and options, so the next list opens from a clean state.
                Effect.FieldValuesHidden -> state.copy(
                    selectedFieldId = null,
                    selectedFieldValue = null,
                    selectedFieldValues = emptyList(),
                    fieldValuesVisible = false
                )
                is Effect.FieldPrimaryValuesShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedFieldPrimaryValue = effect.value,
                    selectedFieldPrimaryValues = effect.values,
                    fieldPrimaryValuesVisible = true
                )
                // Also drops the primary value and options of the closed list.
                Effect.FieldPrimaryValuesHidden -> state.copy(
                    selectedFieldId = null,
                    selectedFieldPrimaryValue = null,
                    selectedFieldPrimaryValues = emptyList(),
                    fieldPrimaryValuesVisible = false
                )
                is Effect.DatePickerShown -> state.copy(selectedFieldId = effect.fieldId, datePickerVisible = true)
                // Clears the selection along with the date picker.
                Effect.DatePickerHidden -> state.copy(selectedFieldId = null, datePickerVisible = false)
                is Effect.TimePickerShown -> state.copy(selectedFieldId = effect.fieldId, timePickerVisible = true)
                // Clears the selection along with the time picker.
                Effect.TimePickerHidden -> state.copy(selectedFieldId = null, timePickerVisible = false)
                is Effect.UsersShown -> state.copy(selectedFieldId = effect.fieldId, usersVisible = true)
                // Clears the selection along with the user list.
                Effect.UsersHidden -> state.copy(selectedFieldId = null, usersVisible = false)
                is Effect.CountriesShown -> state.copy(selectedFieldId = effect.fieldId, countriesVisible = true)
                // Clears the selection along with the country list.
                Effect.CountriesHidden -> state.copy(selectedFieldId = null, countriesVisible = false)
                is Effect.CompanyPeriodDatesShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedCompany = effect.company,
                    companyPeriodDatesVisible = true
                )
                // Also drops the company that was being edited.
                Effect.CompanyPeriodDatesHidden -> state.copy(
                    selectedFieldId = null,
                    selectedCompany = null,
                    companyPeriodDatesVisible = false
                )
                is Effect.SuggestedCompaniesShown -> state.copy(
                    suggestedCompanies = effect.companies,
                    suggestedCompaniesFieldId = effect.fieldId
                )
            }
    }

    /**
     * A value chosen in a picker closes that picker; a typed company name searches suggestions.
     */
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * Called after each effect with the state the Reducer has just produced; a non-null wish
         * returned here is handled like any other wish.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when {
                // Only an actual field change leads on, so an unchanged address or company text,
                // which gives no effect, and a missing selection close nothing and search nothing.
                effect !is Effect.FieldsUpdated -> null
                // The country is set, so the country list closes.
                wish is Wish.ChangeCountryFieldValue -> Wish.HideCountries
                // The user is set, so the user list closes.
                wish is Wish.ChangeUserFieldValue -> Wish.HideUsers
                // The modifier is set, so the modifier list closes.
                wish is Wish.ChangeFieldModifier -> Wish.HideFieldModifiers
                // The value is set, so the values list closes.
                wish is Wish.ChangeFieldValue -> Wish.HideFieldValues
                // The primary value is set, so its list closes.
                wish is Wish.ChangeFieldPrimaryValue -> Wish.HideFieldPrimaryValues
                // Both pickers close, since either one may have sent the change.
                wish is Wish.ChangeDateTimeFieldValue -> Wish.HideDateTimePicker
                // The period is set, so the dates dialog closes.
                wish is Wish.ChangeCompanyPeriodFieldValue -> Wish.HideCompanyPeriodDates
                // Searches with the text the user just typed, for the same field.
                wish is Wish.ChangeCompanyNameFieldValue -> Wish.SearchCompanySuggestions(wish.fieldId, wish.value)
                else -> null
            }
    }

    // Builds news from the effect and the state after it.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * Field news takes the fields from the new state, which FieldsUpdated has just set, so
         * listeners get the same list the tab now holds.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (effect) {
                is Effect.FieldsUpdated -> News.FieldsUpdated(state.fields)
                is Effect.ContactAvatarAdded -> News.ContactAvatarAdded(effect.attachment)
                is Effect.ContactAvatarUpdated -> News.ContactAvatarUpdated(effect.contact)
                else -> null
            }
    }
}
