/*
 * Builds a fixed list of environment configurations and persists which one is selected.
 * Construction adds a production entry from the prod arguments, then one entry per other
 * EnvironmentType that shares the dev ids and keys. currentEnvironment is then resolved once from
 * the type stored in SharedPreferences. Writing currentEnvironmentType only saves the id;
 * currentEnvironment is not recomputed, so only a new instance sees the change.
 */
package com.prilelin.client.common.evironment

import android.content.SharedPreferences

class EnvironmentManager(private val sharedPrefs: SharedPreferences,
                         baseUrlProd: String,
                         baseUrlDev: String,
                         oneSignalAppIdProd: String,
                         intercomAppIdProd: String,
                         intercomKeyProd: String,
                         mixpanelKeyProd: String,
                         oneSignalAppIdDev: String,
                         intercomAppIdDev: String,
                         intercomKeyDev: String,
                         mixpanelKeyDev: String) {

    private val environments: List<EnvironmentEntity>

    init {
        environments = arrayListOf<EnvironmentEntity>().apply {
            add(EnvironmentEntity(EnvironmentType.PROD, baseUrlProd, oneSignalAppIdProd, intercomAppIdProd,
                intercomKeyProd, mixpanelKeyProd))
            // Every non-production environment gets its base URL from the dev URL template
            EnvironmentType.values().filter { it.id != EnvironmentType.PROD.id}
                .map { Pair(String.format(baseUrlDev, it), it) }
                .forEach { add(EnvironmentEntity(it.second, it.first, oneSignalAppIdDev,  intercomAppIdDev,
                    intercomKeyDev, mixpanelKeyDev)) }
        }
    }

    /**
     * Relies on the init block above having filled environments first; moving this declaration
     * above it would read an unassigned list.
     */
    var currentEnvironment: EnvironmentEntity = environments.first { it.type == currentEnvironmentType }
    var currentEnvironmentType: EnvironmentType
        get() {
            val envTypeStr = sharedPrefs.getString(KEY_ENVIRONMENT_TYPE, null)
            // A missing key or an unrecognised stored id both fall back to PROD.
            return envTypeStr?.let { EnvironmentType.of(it) } ?: EnvironmentType.PROD
        }
        set(envType) {
            sharedPrefs.edit().putString(KEY_ENVIRONMENT_TYPE, envType.id).apply()
        }
    var allEnvironments: List<EnvironmentEntity> = environments

    private companion object {
        const val KEY_ENVIRONMENT_TYPE = "environment_type"
    }
}
