/*
 * Says whether a pipeline is chosen for a new deal or for filtering deals.
 */
package com.prilelin.client.common.entities

enum class ChoosePipelineType {
    AddNewDeal,
    FilterDeals
}
