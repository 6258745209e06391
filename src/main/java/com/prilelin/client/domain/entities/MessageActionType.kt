/*
 * Lists four message actions whose Gson names and toString output both come from the same private
 * constants, so the JSON text and the string form always agree.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class MessageActionType {
    @SerializedName(SEND) Send,
    @SerializedName(REPLY) Reply,
    @SerializedName(REPLY_ALL) ReplyAll,
    @SerializedName(FORWARD) Forward;

    override fun toString(): String{
        return when(this){
            MessageActionType.Send -> MessageActionType.SEND
            MessageActionType.Reply -> MessageActionType.REPLY
            MessageActionType.ReplyAll -> MessageActionType.REPLY_ALL
            MessageActionType.Forward -> MessageActionType.FORWARD
        }
    }

    /**
     * Private, so only this enum and its annotations can refer to these strings.
     */
    private companion object {
        const val SEND = "send"
        const val REPLY = "reply"
        const val REPLY_ALL = "replyAll"
        const val FORWARD = "forward"
    }
}
