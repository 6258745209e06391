/*
 * Delegates image picking to FileRepository with the given ActivityResultRegistryOwner and returns
 * a Maybe of a String.
 */
package com.prilelin.client.domain.usecases

import androidx.activity.result.ActivityResultRegistryOwner

import com.prilelin.client.domain.repositories.FileRepository

import io.reactivex.Maybe

class ChooseImageFileUseCase(val repository: FileRepository) : UseCase {

    operator fun invoke(registryOwner: ActivityResultRegistryOwner): Maybe<String> = repository.chooseImageFile(registryOwner)

}
