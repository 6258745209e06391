/*
 * Rebuilds a composed chart from the view state's reports on each call: reports become entries fed
 * to both layers, and both axes are replaced with new ones styled by the injected components. The
 * bottom axis formatter holds this same state to map x positions back to days.
 */
package com.prilelin.client.features.webformdetails

import com.patrykandpatrick.vico.core.axis.AxisPosition
import com.patrykandpatrick.vico.core.axis.horizontal.HorizontalAxis
import com.patrykandpatrick.vico.core.axis.vertical.VerticalAxis
import com.patrykandpatrick.vico.core.component.shape.LineComponent
import com.patrykandpatrick.vico.core.component.text.TextComponent
import com.patrykandpatrick.vico.core.entry.ChartEntryModelProducer
import com.patrykandpatrick.vico.core.entry.composed.ComposedChartEntryModelProducer
import com.patrykandpatrick.vico.core.entry.entryOf
import com.patrykandpatrick.vico.core.scroll.InitialScroll
import com.patrykandpatrick.vico.views.chart.ComposedChartView
import com.patrykandpatrick.vico.views.scroll.ChartScrollSpec

class ReportChartConfigurer(
  private val view: ComposedChartView,
  private val labelTextComponent: TextComponent,
  private val axisLineComponent: LineComponent
) : (WebformDetailsView.ViewModel) -> Unit {

  override fun invoke(model: WebformDetailsView.ViewModel) {
    // Each report becomes an entry with x as its list index and y as its count, so counts [3, 5]
    // give (0,3) and (1,5); ReportDayFormatter reads those indices.
    val data = model.reports.mapIndexed { i, it -> entryOf(i, it.count) }

    // Starts scrolled to the end, so the latest reports show first.
    view.chartScrollSpec = ChartScrollSpec(initialScroll = InitialScroll.End)
    // Both layers of the composed chart are fed the same entries
    view.entryProducer =
      ComposedChartEntryModelProducer(
        ChartEntryModelProducer(data), ChartEntryModelProducer(data)
      )
    // The start axis shows counts as integers, reusing the line component as its guideline.
    view.startAxis = VerticalAxis.Builder<AxisPosition.Vertical.Start>().build<AxisPosition.Vertical.Start>().apply {
      valueFormatter = AxisIntegerFormatter
      label = labelTextComponent
      guideline = axisLineComponent
    }
    // The same line component draws the bottom axis line, and one text component labels both axes.
    view.bottomAxis = HorizontalAxis.Builder<AxisPosition.Horizontal.Bottom>().build<AxisPosition.Horizontal.Bottom>().apply {
      valueFormatter = ReportDayFormatter(model)
      label = labelTextComponent
      axisLine = axisLineComponent
    }
  }
}
