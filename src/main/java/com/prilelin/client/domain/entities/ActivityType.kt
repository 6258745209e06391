/*
 * Maps activity type strings in JSON to enum constants and back. Gson reads the SerializedName
 * annotations, while fromString and toString do the same mapping by hand. All three paths share
 * the string constants in the companion object. Custom catches strings that fromString does not
 * recognise.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class ActivityType {

    @SerializedName(EVENT)
    Event,

    @SerializedName(TASK)
    Task,

    @SerializedName(CALL)
    Call,

    @SerializedName(DEAL)
    Deal,

    @SerializedName(NEW_DEAL)
    NewDeal,

    @SerializedName(MESSAGE)
    Message,

    @SerializedName(THREAD)
    Thread,

    @SerializedName(NOTE)
    Note,

    @SerializedName(CONTACT_ATTACHMENT)
    ContactAttachment,

    @SerializedName(DEAL_FILE)
    DealFile,

    @SerializedName(DEAL_NOTE)
    DealNote,

    @SerializedName(DEAL_THREAD)
    DealThread,

    @SerializedName(DEAL_LIFECYCLE)
    DealLifecycle,

    @SerializedName(WEBFORM_RESPONSE)
    WebformResponse,

    /**
     * Custom has no serialized name, so Gson does not map unknown strings here. Only fromString
     * sends unmatched input to this constant.
     */
    Custom;

    companion object {
        private const val EVENT = "event"
        private const val TASK = "task"
        private const val CALL = "call"
        private const val DEAL = "deal"
        private const val NEW_DEAL = "new_deal"
        private const val MESSAGE = "message"
        private const val NOTE = "contact_note"
        private const val THREAD = "thread"
        private const val CONTACT_ATTACHMENT = "contact_attachment"
        private const val DEAL_FILE = "deal_file"
        private const val DEAL_NOTE = "deal_note"
        private const val DEAL_THREAD = "deal_thread"
        private const val DEAL_LIFECYCLE = "deal_lifecycle_event"
        private const val WEBFORM_RESPONSE = "webform_response"

        /**
         * Matching is exact and case-sensitive. For example, "deal_note" gives DealNote, while
         * "note" or "Deal_Note" gives Custom.
         */
        fun fromString(type: String): ActivityType = when (type) {
            EVENT -> Event
            TASK -> Task
            CALL -> Call
            DEAL -> Deal
            NEW_DEAL -> NewDeal
            MESSAGE -> Message
            NOTE -> Note
            THREAD -> Thread
            CONTACT_ATTACHMENT -> ContactAttachment
            DEAL_FILE -> DealFile
            DEAL_NOTE -> DealNote
            DEAL_THREAD -> DealThread
            DEAL_LIFECYCLE -> DealLifecycle
            WEBFORM_RESPONSE -> WebformResponse
            else -> Custom
        }
    }

    /**
     * Returns the wire string, so fromString(x.toString()) gives back x. Only Custom reaches else;
     * it yields "Custom", which fromString maps back to Custom.
     */
    override fun toString() = when (this) {
        Event -> EVENT
        Task -> TASK
        Call -> CALL
        Deal -> DEAL
        NewDeal -> NEW_DEAL
        Message -> MESSAGE
        Note -> NOTE
        Thread -> THREAD
        ContactAttachment -> CONTACT_ATTACHMENT
        DealFile -> DEAL_FILE
        DealNote -> DEAL_NOTE
        DealThread -> DEAL_THREAD
        DealLifecycle -> DEAL_LIFECYCLE
        WebformResponse -> WEBFORM_RESPONSE
        else -> name
    }

}
