/*
 * Request body carrying a single action string under the key "action".
 */
package com.prilelin.client.data.entities.requests

data class ChangeMessageImportanceRequest(val action: String)
