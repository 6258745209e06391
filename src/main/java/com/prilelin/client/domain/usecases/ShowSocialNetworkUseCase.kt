/*
 * Opens a social-network profile by routing the URL to the repository call for its type, returned
 * as a Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.repositories.SocialNetworksRepository

import io.reactivex.Completable

class ShowSocialNetworkUseCase(private val repository: SocialNetworksRepository) : UseCase {

    /**
     * Five types have their own repository call, and every other type goes through showOther with
     * the same URL.
     */
    operator fun invoke(profileUrl: String, type: SocialNetworksType): Completable = when (type) {
        SocialNetworksType.Linkedins -> repository.showLinkedin(profileUrl)
        SocialNetworksType.Facebooks -> repository.showFacebook(profileUrl)
        SocialNetworksType.Twitters -> repository.showTwitter(profileUrl)
        SocialNetworksType.Instagrams -> repository.showInstagram(profileUrl)
        SocialNetworksType.Foursquares -> repository.showFoursquare(profileUrl)
        else -> repository.showOther(profileUrl)
    }
}
