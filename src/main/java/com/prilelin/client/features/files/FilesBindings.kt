/*
 * Connects the files feature to its view and to the navigation coordinator using the MVICore
 * binder. Feature news is bound in the constructor, but the state-to-view and UI-event-to-wish
 * bindings are added only when setup receives a view. Each feature state becomes one view model,
 * and each UI event becomes one wish.
 */
package com.prilelin.client.features.files

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator

class FilesBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: FilesFeature,
    coordinator: Coordinator
) : AndroidBindings<FilesView>(lifecycleOwner) {
    init {
        // Bound in init rather than in setup, so back-navigation news reaches the coordinator even
        // before setup is ever called.
        binder.bind(feature.news to coordinator using { news: FilesFeature.News ->
            when (news) {
                is FilesFeature.News.BackClicked -> FilesNavigationEvent.BackClicked
            }
        })
    }

    override fun setup(view: FilesView) {
        // The whole file list goes into a single FilesItem, not one item per file, so an empty
        // list still gives one item while isEmpty is true.
        binder.bind(feature to view using { state: FilesFeature.State ->
            FilesView.ViewModel(
                items = listOf(FilesView.FilesItem(state.files)),
                loadingFileMessageVisible = state.loadingFileMessageVisible,
                optionsMenuVisible = state.optionsMenuVisible,
                isLoading = state.isLoading,
                isEmpty = state.files.isEmpty(),
                error = state.error,
            )
        })
        // Edit, Download and Delete carry no file id; only OptionsMenuClicked passes one, and
        // UploadClicked passes the registry owner.
        binder.bind(view to feature using { uiEvent: FilesView.UiEvent ->
            when (uiEvent) {
                is FilesView.UiEvent.BackClicked -> FilesFeature.Wish.NavigateBack
                is FilesView.UiEvent.FileClicked -> FilesFeature.Wish.ShowFile(uiEvent.file)
                is FilesView.UiEvent.OptionsMenuClicked -> FilesFeature.Wish.ShowOptionsMenu(uiEvent.fileId)
                is FilesView.UiEvent.OptionsMenuCanceled -> FilesFeature.Wish.HideOptionsMenu
                is FilesView.UiEvent.EditClicked -> FilesFeature.Wish.EditFile
                is FilesView.UiEvent.DownloadClicked -> FilesFeature.Wish.DownloadFile
                is FilesView.UiEvent.DeleteClicked -> FilesFeature.Wish.DeleteFile
                is FilesView.UiEvent.UploadClicked -> FilesFeature.Wish.ChooseFile(uiEvent.registryOwner)
            }
        })
    }
}
