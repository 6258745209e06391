/*
 * Opens a social profile, trying the network's own app first and otherwise any handler of the
 * profile URL. Twitter, Messenger, Facebook, Instagram and LinkedIn wrap the app-specific launch
 * in try, and any exception there leads to a second launch of ACTION_VIEW on profileUrl.
 * Foursquare and other profiles go straight to that generic view. Each action runs when its
 * Completable is subscribed, and a throw from the fallback launch reaches onError.
 */
package com.prilelin.client.data.repositories

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilelin.client.domain.repositories.SocialNetworksRepository
import io.reactivex.Completable

class LocalSocialNetworksRepository(private val context: Context) : SocialNetworksRepository {

    override fun showTwitter(profileUrl: String): Completable = Completable.create {

        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("twitter://user?screen_name=${profileUrl.replace("https://twitter.com/", "", true)}")
            ).setPackage("com.twitter.android").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(intent)
        } catch (e: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        if (!it.isDisposed) it.onComplete()
    }

    override fun showFacebookMessenger(profileUrl: String): Completable = Completable.create {

        try {
            // This opens the Messenger app's launcher entry and does not open profileUrl. That URL
            // is used only in the catch branch.
            context.startActivity(context.packageManager.getLaunchIntentForPackage("com.facebook.orca"))
        } catch (e: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        if (!it.isDisposed) it.onComplete()
    }

    override fun showFacebook(profileUrl: String): Completable = Completable.create {

        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=$profileUrl"))
                    .setPackage("com.facebook.katana")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        if (!it.isDisposed) it.onComplete()
    }

    override fun showInstagram(profileUrl: String): Completable = Completable.create {

        try {
            // Instagram and LinkedIn reuse the web URL but pin it to their app package, so the app
            // opens the link when it can take it.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                    .setPackage("com.instagram.android")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        if (!it.isDisposed) it.onComplete()
    }

    override fun showLinkedin(profileUrl: String): Completable = Completable.create {

        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                    .setPackage("com.linkedin.android")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        if (!it.isDisposed) it.onComplete()
    }

    override fun showFoursquare(profileUrl: String): Completable = Completable.create {

        // Foursquare has no app-specific attempt, so any handler of the URL opens it.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )

        if (!it.isDisposed) it.onComplete()
    }

    override fun showOther(profileUrl: String): Completable = Completable.create {

        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )

        if (!it.isDisposed) it.onComplete()
    }
}
