/*
 * Passes a profile URL straight to the social networks repository's showFacebookMessenger and
 * returns its Completable unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.SocialNetworksRepository
import io.reactivex.Completable

class ShowFacebookMessengerUseCase(private val repository: SocialNetworksRepository) : UseCase {

    operator fun invoke(profileUrl: String): Completable = repository.showFacebookMessenger(profileUrl)
}
