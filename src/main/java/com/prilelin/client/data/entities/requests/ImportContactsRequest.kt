/*
 * Import request body that names the sources to import and the merge strategy, sent as sources and
 * merge_strategy.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class ImportContactsRequest(
        @SerializedName("sources")
        val sources: List<ImportContactsSource>,
        @SerializedName("merge_strategy")
        val strategy: ImportMergeStrategy = ImportMergeStrategy(
                persons = Fields(listOf(Field("email"), Field("phone"), Field("name"))),
                companies = Fields(
                        listOf(Field("domain"), Field("phone"), Field("email"), Field("name"))
                )
        )
)
