/*
 * Wraps the list of contact file entries sent in one request.
 */
package com.prilelin.client.data.entities.requests

data class AttachContactFileRequest(val files: List<AttachContactFileEntity>)
