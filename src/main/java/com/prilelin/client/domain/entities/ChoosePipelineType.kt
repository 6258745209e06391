/*
 * Enum with two values telling apart why a pipeline is being chosen.
 */
package com.prilelin.client.domain.entities

enum class ChoosePipelineType {
    AddNewDeal,
    FilterDeals
}
