/*
 * Response whose fields map groups lists of FieldEntity under string keys.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.FieldEntity

data class CardScanningResponse(

    val fields: Map<String, List<FieldEntity>>
)
