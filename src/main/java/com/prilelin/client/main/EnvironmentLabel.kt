/*
 * Builds the environment label by formatting the environment string resource with the current
 * environment type's id.
 */
package com.prilelin.client.main

import com.prilelin.client.R

internal class EnvironmentLabel(private val view: MainView)
  : (MainView.ViewModel) -> String {

  override fun invoke(input: MainView.ViewModel) = view.activity.getString(
      R.string.environment,
      input.currentEnvironment.type.id
  )
}
