// Stand-in for vico 1.x views' ChartScrollSpec (com.patrykandpatrick.vico.views.scroll), which no
// registry here serves at a 1.x version. Written from the app's callers
// (features/webformdetails/ReportChartConfigurer.kt), not from the library's source.
package com.patrykandpatrick.vico.views.scroll

import com.patrykandpatrick.vico.core.scroll.InitialScroll

/**
 * Whether a chart wider than its view can be scrolled sideways, and where it starts.
 */
data class ChartScrollSpec(
    val isScrollEnabled: Boolean = true,
    val initialScroll: InitialScroll = InitialScroll.Start
)
