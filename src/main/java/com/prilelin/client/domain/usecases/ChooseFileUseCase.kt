/*
 * Delegates file picking to FileRepository. The repository uses the given
 * ActivityResultRegistryOwner and returns a Maybe of a String and Uri pair.
 */
package com.prilelin.client.domain.usecases

import android.net.Uri

import androidx.activity.result.ActivityResultRegistryOwner

import com.prilelin.client.domain.repositories.FileRepository

import io.reactivex.Maybe

class ChooseFileUseCase(val repository: FileRepository) : UseCase {

    operator fun invoke(registryOwner: ActivityResultRegistryOwner):
            Maybe<Pair<String, Uri>> = repository.chooseFile(registryOwner)

}
