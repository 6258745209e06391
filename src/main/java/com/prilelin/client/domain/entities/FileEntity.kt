/*
 * Pairs a file's metadata with its source string.
 */
package com.prilelin.client.domain.entities

data class FileEntity(
    val metadata: FileMetadataEntity,
    val source: String
)
