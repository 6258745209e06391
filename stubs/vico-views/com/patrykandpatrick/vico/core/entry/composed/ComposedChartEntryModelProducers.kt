// Part of the stand-in for vico 1.x views, which no registry here serves at a 1.x version. The
// served vico core 1.13.1 no longer offers the public ComposedChartEntryModelProducer(first, second)
// constructor that features/webformdetails/ReportChartConfigurer.kt calls; this factory of the same
// name builds the same thing with 1.13.1's own builder. Written from that caller, not from the
// library's source.
package com.patrykandpatrick.vico.core.entry.composed

import com.patrykandpatrick.vico.core.entry.ChartEntryModelProducer

/**
 * A composed producer with one layer per given producer, each layer holding that producer's
 * current entries.
 */
fun ComposedChartEntryModelProducer(
    vararg producers: ChartEntryModelProducer
): ComposedChartEntryModelProducer =
    ComposedChartEntryModelProducer.build {
        producers.forEach { producer ->
            add(producer.getModel()?.entries.orEmpty())
        }
    }
