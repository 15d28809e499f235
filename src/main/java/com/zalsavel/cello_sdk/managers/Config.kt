/*
 * Resolves the SDK environment at init: an explicit name matching an Environment entry wins,
 * otherwise the app's cello_env string resource, otherwise PROD. Because currentEnvironment is
 * lateinit, reading it before init throws.
 */
package com.zalsavel.cello_sdk.managers

import android.content.Context
import com.zalsavel.cello_sdk.R

internal object Config {
    lateinit var currentEnvironment: Environment

    fun init(context: Context, environment: String? = null) {
        currentEnvironment = when {
            environment != null -> try {
                // Uppercasing lets "sandbox" resolve to SANDBOX, while an unknown name like "qa"
                // falls through to the resource lookup.
                Environment.valueOf(environment.uppercase())
            } catch (e: IllegalArgumentException) {
                tryGetEnvironmentFromContext(context)
            }
            else -> tryGetEnvironmentFromContext(context)
        }
    }

    private fun tryGetEnvironmentFromContext(context: Context): Environment {
        return try {
            val envFromResource = context.getString(R.string.cello_env)
            Environment.valueOf(envFromResource.uppercase())
        } catch (e: IllegalArgumentException) {
            Environment.PROD
        }
    }
}
