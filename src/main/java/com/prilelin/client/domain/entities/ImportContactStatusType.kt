/*
 * Gives the four contact-import statuses one shared text form, used both for Gson names and for
 * toString. fromString parses that text back, so passing a value through toString and then
 * fromString returns the same value.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class ImportContactStatusType {
    @SerializedName(NEVER)  Never,
    @SerializedName(SYNCING) Syncing,
    @SerializedName(SYNCED) Synced,
    @SerializedName(ERROR) Error;

    override fun toString(): String{
        return  when(this){
            ImportContactStatusType.Never -> ImportContactStatusType.NEVER
            ImportContactStatusType.Syncing -> ImportContactStatusType.SYNCING
            ImportContactStatusType.Synced -> ImportContactStatusType.SYNCED
            ImportContactStatusType.Error -> ImportContactStatusType.ERROR

        }
    }

    companion object {
        const val NEVER = "Never"
        const val SYNCING = "Syncing"
        const val SYNCED = "Synced"
        const val ERROR = "Error"

        /**
         * Matching is exact and case-sensitive. The text "Never", null, "synced" and any other
         * unknown string all fall to the else branch and yield Never, so this never throws.
         */
        fun fromString(type: String?): ImportContactStatusType{
            return when(type){
                ImportContactStatusType.SYNCED -> ImportContactStatusType.Synced
                ImportContactStatusType.SYNCING -> ImportContactStatusType.Syncing
                ImportContactStatusType.ERROR -> ImportContactStatusType.Error
                else -> ImportContactStatusType.Never
            }
        }
    }
}
