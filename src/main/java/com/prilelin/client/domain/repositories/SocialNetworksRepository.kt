package com.prilelin.client.domain.repositories

import io.reactivex.Completable

/**
 * Opens a social profile link, in the network's own app where one is installed.
 */
interface SocialNetworksRepository {
    fun showTwitter(profileUrl: String): Completable
    fun showFacebookMessenger(profileUrl: String): Completable
    fun showFacebook(profileUrl: String): Completable
    fun showInstagram(profileUrl: String): Completable
    fun showLinkedin(profileUrl: String): Completable
    fun showFoursquare(profileUrl: String): Completable
    fun showOther(profileUrl: String): Completable
}
