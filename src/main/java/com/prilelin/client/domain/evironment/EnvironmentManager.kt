/*
 * Builds a fixed list of environments from constructor settings and picks the active one using an
 * id stored in SharedPreferences. The stored id is read once in init to set currentEnvironment,
 * while the setter only writes the id.
 */
package com.prilelin.client.domain.evironment

import android.content.SharedPreferences
import com.prilelin.client.domain.evironment.EnvironmentType.PROD

class EnvironmentManager(
    private val sharedPrefs: SharedPreferences,
    isReleaseBuildType: Boolean,
    baseUrlProd: String,
    baseUrlDev: String,
    oneSignalAppIdProd: String,
    intercomAppIdProd: String,
    intercomKeyProd: String,
    mixpanelKeyProd: String,
    oneSignalAppIdDev: String,
    intercomAppIdDev: String,
    intercomKeyDev: String,
    mixpanelKeyDev: String
) {
    private val environments: MutableList<EnvironmentEntity> = mutableListOf()
    var currentEnvironment: EnvironmentEntity
    var allEnvironments: List<EnvironmentEntity>

    init {
        // PROD always comes first. Only its mixpanel key depends on the build type: non-release
        // builds use the dev key.
        environments.add(
            EnvironmentEntity(
                PROD,
                baseUrlProd,
                oneSignalAppIdProd,
                intercomAppIdProd,
                intercomKeyProd,
                if (isReleaseBuildType) mixpanelKeyProd else mixpanelKeyDev
            )
        )

        // baseUrlDev is a format pattern filled with the environment id
        environments.addAll(
            EnvironmentType.entries
                .filter { it.id != PROD.id }
                .map { type ->
                    EnvironmentEntity(
                        type,
                        baseUrlDev.format(type.id),
                        oneSignalAppIdDev,
                        intercomAppIdDev,
                        intercomKeyDev,
                        mixpanelKeyDev
                    )
                }
        )

        // This lookup never fails, because every enum entry is in the list and an unknown stored
        // id maps to PROD. The getter reads only sharedPrefs, which is already set at this point.
        currentEnvironment = environments.first { it.type == currentEnvironmentType }

        // Refers to the same list object, ordered PROD first and then the remaining entries in
        // enum order.
        allEnvironments = environments
    }

    var currentEnvironmentType: EnvironmentType
        get() {
            val id = sharedPrefs.getString(KEY_ENVIRONMENT_TYPE, null)
            return id?.let { EnvironmentType.of(it) } ?: PROD
        }
        set(type) {
            // apply updates memory at once and writes to disk asynchronously; currentEnvironment
            // is not recomputed here.
            sharedPrefs.edit().putString(KEY_ENVIRONMENT_TYPE, type.id).apply()
        }

    private companion object {
        const val KEY_ENVIRONMENT_TYPE = "environment_type"
    }
}
