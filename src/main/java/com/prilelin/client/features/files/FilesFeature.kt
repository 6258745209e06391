/*
 * Drives a screen that lists one contact's files, built on MVICore. Each Wish is passed through
 * unchanged as the action, the Actor turns it into a stream of Effects, and the Reducer folds
 * those into State. The PostProcessor and NewsPublisher then inspect each action and effect to
 * queue follow-up wishes or emit one-off News. The Bootstrapper starts with a load, and each
 * successful pick leads to an upload and then to a fresh LoadFiles.
 */
package com.prilelin.client.features.files

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Build
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.FileMetadataEntity
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.usecases.ChooseFileUseCase
import com.prilelin.client.domain.usecases.GetContactFilesUseCase
import com.prilelin.client.domain.usecases.ShowContactFileUseCase
import com.prilelin.client.domain.usecases.ShowWebUrlUseCase
import com.prilelin.client.domain.usecases.UploadContactFileUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * The use cases and the permission helper are handed only to the Actor. Because wishToAction is
 * the identity, the PostProcessor and NewsPublisher receive the original Wish as their action.
 */
class FilesFeature(
    initialState: State,
    getContactFilesUseCase: GetContactFilesUseCase,
    showContactFileUseCase: ShowContactFileUseCase,
    showWebUrlUseCase: ShowWebUrlUseCase,
    chooseFileUseCase: ChooseFileUseCase,
    uploadContactFileUseCase: UploadContactFileUseCase,
    rxPermission: RxPermission
) : BaseFeature<
        FilesFeature.Wish,
        FilesFeature.Wish,
        FilesFeature.Effect,
        FilesFeature.State,
        FilesFeature.News
        >(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getContactFilesUseCase,
        showContactFileUseCase,
        showWebUrlUseCase,
        chooseFileUseCase,
        uploadContactFileUseCase,
        rxPermission
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // selectedFilesId is set when the options menu opens and is left unchanged when it closes.
    // error stays set until a ClearErrors effect reaches the Reducer.
    data class State(
        val contactId: String,
        val files: List<FileMetadataEntity> = emptyList(),
        val isLoading: Boolean = false,
        val optionsMenuVisible: Boolean = false,
        val loadingFileMessageVisible: Boolean = false,
        val selectedFilesId: String? = null,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadFiles : Wish()
        class ShowFile(val file: FileMetadataEntity) : Wish()
        class ShowOptionsMenu(val fileId: String) : Wish()
        /**
         * EditFile, DownloadFile and DeleteFile produce only NoEffect in the Actor. Their only
         * result is the HideOptionsMenu wish that the PostProcessor queues.
         */
        object EditFile : Wish()
        object DownloadFile : Wish()
        object DeleteFile : Wish()
        object HideOptionsMenu : Wish()
        class ChooseFile(val registryOwner: ActivityResultRegistryOwner) : Wish()
        class UploadFile(val filePath: String) : Wish()
        object NavigateBack : Wish()
    }

    sealed class News {
        object BackClicked : News()
    }

    // NoEffect leaves State unchanged, but MVICore still runs the PostProcessor and NewsPublisher
    // for it. That is how NoEffect-only wishes get their follow-ups.
    sealed class Effect {
        object NoEffect : Effect()
        class FilesShown(val files: List<FileMetadataEntity>) : Effect()
        class OptionsMenuShown(val fileId: String) : Effect()
        object OptionsMenuHidden : Effect()
        object LoadingFileMessageHidden : Effect()
        object LoadingFileMessageShown : Effect()
        /**
         * FileChosen leaves State unchanged; the PostProcessor turns it into an UploadFile wish
         * with the same path.
         */
        class FileChosen(val filePath: String) : Effect()
        object FileUploaded : Effect()
        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    // Emits exactly one LoadFiles when the feature is created, so the list is fetched without any
    // input from the view.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadFiles)
    }

    class Actor(
        private val getContactFilesUseCase: GetContactFilesUseCase,
        private val showContactFileUseCase: ShowContactFileUseCase,
        private val showWebUrlUseCase: ShowWebUrlUseCase,
        private val chooseFileUseCase: ChooseFileUseCase,
        private val uploadContactFileUseCase: UploadContactFileUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Each branch's stream goes through onError with ClearErrors and a mapper that wraps the
         * throwable in ErrorOccurred. It is then observed on the main thread, so the Reducer
         * receives its effects there.
         */
        override fun invoke(state: State, action: Wish): Observable<out Effect> {
            val effect = when (action) {
                Wish.LoadFiles -> loadFiles(state.contactId)
                is Wish.ShowFile -> showFile(state.contactId, action.file)
                is Wish.ShowOptionsMenu -> showOptionsMenu(action.fileId)
                Wish.EditFile -> noEffect()
                Wish.DownloadFile -> noEffect()
                Wish.DeleteFile -> noEffect()
                Wish.HideOptionsMenu -> hideOptionsMenu()
                Wish.NavigateBack -> noEffect()
                is Wish.ChooseFile -> chooseFile(action.registryOwner)
                is Wish.UploadFile -> uploadFile(
                    contactId = state.contactId,
                    filePath = action.filePath
                )
            }
            return effect
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Emits LoadingStarted (isLoading true) before subscribing to the use case. It then emits
         * one FilesShown holding each result's metadata, which sets isLoading back to false.
         */
        private fun loadFiles(contactId: String): Observable<Effect> {
            return getContactFilesUseCase(contactId = contactId)
                .toObservable()
                .map<Effect> { files -> Effect.FilesShown(files = files.map { it.metadata }) }
                .startWith(Effect.LoadingStarted)
        }

        private fun showFile(
            contactId: String,
            file: FileMetadataEntity
        ): Observable<Effect> {
            return when {
                !file.fileId.isNullOrEmpty() && !file.fileName.isNullOrEmpty() -> {
                    // Once the file has been shown, the stream emits LoadingFileMessageShown and,
                    // 3000 ms later, LoadingFileMessageHidden. If the use case fails, neither of
                    // these is emitted.
                    showContactFileUseCase(
                        contactId = contactId,
                        fileId = file.fileId!!,
                        fileName = file.fileName!!,
                        fileType = file.mimeType
                    )
                        .andThen(
                            Observable.timer(3000, TimeUnit.MILLISECONDS)
                                .map<Effect> { Effect.LoadingFileMessageHidden }
                                .startWith(Effect.LoadingFileMessageShown)
                        )
                        .startWith(Effect.NoEffect)
                }
                !file.link.isNullOrEmpty() -> {
                    // A non-empty link is used only when the id or name check above fails. This
                    // branch emits NoEffect both before and after opening the URL, so State
                    // changes only if opening the URL fails.
                    showWebUrlUseCase(link = file.link!!)
                        .andThen(Observable.just<Effect>(Effect.NoEffect))
                        .startWith(Effect.NoEffect)
                }
                else -> noEffect()
            }
        }

        private fun showOptionsMenu(fileId: String): Observable<Effect> = Observable.just(
            Effect.OptionsMenuShown(fileId)
        )

        private fun hideOptionsMenu(): Observable<Effect> = Observable.just(Effect.OptionsMenuHidden)

        /**
         * From API R onward, the storage permission check is skipped. Below R, the picker opens at
         * once when both permissions are already granted; otherwise both are requested first.
         */
        private fun chooseFile(registryOwner: ActivityResultRegistryOwner): Observable<Effect> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return chooseFileObservable(registryOwner)
            }
            return when {
                rxPermission.isGranted(READ_EXTERNAL_STORAGE) &&
                        rxPermission.isGranted(WRITE_EXTERNAL_STORAGE) -> {
                    chooseFileObservable(registryOwner)
                }
                else -> {
                    // requestEach emits one result per requested permission, so the results are
                    // combined first. If both are granted the picker starts once, otherwise the
                    // stream ends with StoragePermissionRequiredError.
                    rxPermission
                        .requestEach(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
                        .all { permission -> rxPermission.isGranted(permission.name()) }
                        .flatMapObservable { allGranted ->
                            if (allGranted) {
                                chooseFileObservable(registryOwner)
                            } else {
                                val error = StoragePermissionRequiredError()
                                Observable.error<Effect>(error)
                            }
                        }
                }
            }
        }

        /**
         * The use case yields a pair whose first element becomes the path in FileChosen. NoEffect
         * is emitted before the picker result arrives.
         */
        private fun chooseFileObservable(
            registryOwner: ActivityResultRegistryOwner
        ): Observable<Effect> {
            return chooseFileUseCase(registryOwner = registryOwner)
                .flatMapObservable { fileMetadata ->
                    Observable.just<Effect>(
                        Effect.FileChosen(filePath = fileMetadata.first)
                    )
                }
                .startWith(Effect.NoEffect)
        }

        /**
         * FileUploaded only clears isLoading. The refreshed list comes from the LoadFiles wish
         * that the PostProcessor queues after it.
         */
        private fun uploadFile(
            contactId: String,
            filePath: String
        ): Observable<Effect> {
            return uploadContactFileUseCase(contactId, filePath)
                .andThen(Observable.just<Effect>(Effect.FileUploaded))
                .startWith(Effect.LoadingStarted)
        }

        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    // ErrorOccurred also clears isLoading, so a failed load or upload does not leave isLoading
    // true.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                Effect.NoEffect -> state
                is Effect.FilesShown -> state.copy(
                    files = effect.files,
                    isLoading = false
                )
                is Effect.OptionsMenuShown -> state.copy(
                    optionsMenuVisible = true,
                    selectedFilesId = effect.fileId
                )
                is Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
                is Effect.LoadingFileMessageHidden -> state.copy(loadingFileMessageVisible = false)
                is Effect.LoadingFileMessageShown -> state.copy(loadingFileMessageVisible = true)
                is Effect.FileChosen -> state
                is Effect.FileUploaded -> state.copy(isLoading = false)
                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(
                    isLoading = false,
                    error = effect.error
                )
                is Effect.ClearErrors -> state.copy(error = null)
            }
        }
    }

    // Runs once per effect, and the effect checks come before the action checks. For example,
    // ChooseFile yields NoEffect and then FileChosen("a.pdf"). The first of these returns null;
    // the second queues UploadFile("a.pdf"), whose FileUploaded effect then queues LoadFiles. A
    // null result queues nothing.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(
            action: Wish,
            effect: Effect,
            state: State
        ) = when {
            effect is Effect.FileChosen -> Wish.UploadFile(filePath = effect.filePath)
            effect is Effect.FileUploaded -> Wish.LoadFiles
            action == Wish.EditFile -> Wish.HideOptionsMenu
            action == Wish.DownloadFile -> Wish.HideOptionsMenu
            action == Wish.DeleteFile -> Wish.HideOptionsMenu
            else -> null
        }
    }

    // Only NavigateBack publishes News. Since the Actor emits a single NoEffect for it, each
    // NavigateBack yields exactly one BackClicked.
    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        override fun invoke(
            action: Wish,
            effect: Effect,
            state: State
        ) = when (action) {
            Wish.NavigateBack -> News.BackClicked
            else -> null
        }
    }
}
