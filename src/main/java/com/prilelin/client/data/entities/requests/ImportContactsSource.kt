/*
 * Describes one import source by its data id and tag list; type and import name fall back to vcard
 * and android_phonebook.vcf unless overridden.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class ImportContactsSource(
        @SerializedName("data_id")
        val dataId: String,
        @SerializedName("tag_list")
        val tags: List<String>,
        @SerializedName("type")
        val type: String = "vcard",
        @SerializedName("import_name")
        val importName: String = "android_phonebook.vcf"
)
