/*
 * Updates push notification settings by reading the current configuration, switching only the
 * channel with id "android" in the chosen categories, and writing the full category list back. One
 * invoke toggles every category and then syncs the local push setting and the OneSignal
 * subscription. The other takes per-category values and only saves the configuration. Each step
 * runs after the previous one succeeds, and any error ends the chain.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository

import io.reactivex.Completable

class ChangePushConfigurationUseCase(
    private val repository: NotificationsRepository
) : UseCase {
    companion object {
        /**
         * Only channels with this channelId are switched by either invoke. Channels with any other
         * id are copied back unchanged.
         */
        const val CHANEL_ID = "android"

        /**
         * Category id strings. The map overload of invoke selects categories by comparing its keys
         * with category.id.
         */
        const val CATEGORY_ID_NEW_RESPONSE = "webforms_granular_notifications"
        const val CATEGORY_ID_RESPONSE_ASSIGNEE_CHANGE = "webforms_notifications"
        const val CATEGORY_ID_MESSAGE_OPENS_CLICKS = "marketing_notifications"
        const val CATEGORY_ID_TASK_ASSIGNEE_CHANGE = "tasks_notifications"
        const val CATEGORY_ID_WATCHED_EMAILS = "tw_notifications"
        const val CATEGORY_ID_DAILY = "daily"
    }

    operator fun invoke(enable: Boolean, saveForLocalPushes: Boolean): Completable =
        repository.getPushConfiguration()
            .flatMap { configuration ->
                val newCategories =
                    configuration.categories
                        .map { category ->

                            val newChannels =
                                category.channels
                                    .map {
                                        when (it.channelId) {
                                            CHANEL_ID -> {
                                                // copy sets the channel's first constructor property
                                                // to enable.
                                                it.copy(enable)
                                            }
                                            else -> {
                                                it
                                            }
                                        }
                                    }

                            category.copy(channels = newChannels)

                        }

                // All categories are sent, including ones whose channels did not change.
                repository.changePushConfiguration(newCategories)
            }
            .flatMapCompletable {
                // Order is: configuration saved, then the local setting when requested, then the
                // OneSignal subscription added for enable or removed otherwise. The Single from
                // the add call is reduced to completion.
                changePushSettings(enable, saveForLocalPushes)
                    .andThen(
                        if (enable) {
                            repository.addOneSignalSubscription().ignoreElement()
                        } else {
                            repository.removeOneSignalSubscription()
                        }
                    )
            }

    /**
     * With saveForLocalPushes false, the local setting is skipped but the chain still continues.
     */
    private fun changePushSettings(enable: Boolean, saveForLocalPushes: Boolean): Completable =
        if (saveForLocalPushes) {
            repository.changePushSettings(enable)
        } else {
            Completable.complete()
        }

    /**
     * Only categories whose id is a key in values change. A null value counts as false. For
     * example, {"daily" to true, "tw_notifications" to null} turns daily's android channel on and
     * tw_notifications' off, leaving the rest as read.
     */
    operator fun invoke(values: Map<String, Boolean?>): Completable =
        repository.getPushConfiguration()
            .flatMap { configuration ->
                val newCategories =
                    configuration.categories
                        .map { category ->

                            if (values.containsKey(category.id)) {

                                val newChannels =
                                    category.channels
                                        .map {
                                            when (it.channelId) {
                                                CHANEL_ID -> {
                                                    it.copy(values[category.id] ?: false)
                                                }
                                                else -> {
                                                    it
                                                }
                                            }
                                        }

                                category.copy(channels = newChannels)

                            } else {
                                category
                            }

                        }

                // The repository's returned value is dropped, and only success or error reaches
                // the caller.
                repository.changePushConfiguration(newCategories)
            }.toCompletable()
}
