/*
 * Supplies integer labels for a chart's start vertical axis.
 */
package com.prilelin.client.features.webformdetails

import com.patrykandpatrick.vico.core.axis.AxisPosition
import com.patrykandpatrick.vico.core.axis.formatter.AxisValueFormatter
import com.patrykandpatrick.vico.core.chart.values.ChartValues

object AxisIntegerFormatter : AxisValueFormatter<AxisPosition.Vertical.Start> {

  /**
   * toInt truncates toward zero, so 3.7 prints as "3" and -2.5 as "-2".
   */
  override fun formatValue(value: Float, chartValues: ChartValues) = value.toInt().toString()
}
