/*
 * Holds the list of FileEntity items under the field files.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.FileEntity

data class FilesResponse(
    val files: List<FileEntity>
)
