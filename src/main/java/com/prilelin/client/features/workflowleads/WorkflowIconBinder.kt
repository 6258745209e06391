/*
 * Sets a gray circle drawable on the image view, tinted with the pipeline color resolved from the
 * color string, or light blue when no resource matches.
 */
package com.prilelin.client.features.workflowleads

import android.view.getPipelineColorResourceId
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.prilelin.client.common.R

internal class WorkflowIconBinder(
	private val imageView: ImageView
) : (String?) -> Unit {
	override fun invoke(color: String?) {
		imageView.setImageDrawable(
			ContextCompat.getDrawable(imageView.context, R.drawable.background_circle_gray)?.apply {
				// mutate keeps this color filter off the resource's shared state, so other users
				// of the circle stay gray; SRC_IN keeps the circle shape and swaps its color.
				mutate().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(
					imageView.context,
					imageView.getPipelineColorResourceId(color!!) ?: R.color.light_blue
				), BlendModeCompat.SRC_IN))
			}
		)
	}
}
