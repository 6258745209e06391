/*
 * Turns a bottom-axis x value into the day label of the report at that index.
 */
package com.prilelin.client.features.webformdetails

import com.patrykandpatrick.vico.core.axis.AxisPosition
import com.patrykandpatrick.vico.core.axis.formatter.AxisValueFormatter
import com.patrykandpatrick.vico.core.chart.values.ChartValues

class ReportDayFormatter(
  private val state: WebformDetailsView.ViewModel
) : AxisValueFormatter<AxisPosition.Horizontal.Bottom> {

  /**
   * The value is truncated to an Int index, so 2.0 and 2.9 both read reports[2].day.
   */
  override fun formatValue(value: Float, chartValues: ChartValues) = state.reports[value.toInt()].day
}
