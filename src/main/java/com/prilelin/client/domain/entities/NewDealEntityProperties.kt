package com.prilelin.client.domain.entities

// The screens read a deal's derived values as properties (deal.name, deal.lastStage, ...); each one
// is the NewDealEntity function of the same name.

val NewDealEntity.name get() = getName()

val NewDealEntity.description get() = getDescription()

val NewDealEntity.amount get() = getAmount()

val NewDealEntity.probabilityPercents get() = getProbabilityPercents()

val NewDealEntity.probabilityPercentsOrDefault get() = getProbabilityPercentsOrDefault()

val NewDealEntity.expectedClose get() = getExpectedClose()

val NewDealEntity.actualClose get() = getActualClose()

val NewDealEntity.actualCloseDate get() = getActualCloseDate()

val NewDealEntity.lostReason get() = getLostReason()

val NewDealEntity.lastStage get() = getLastStage()

val NewDealEntity.previousStage get() = getPreviousStage()

val NewDealEntity.allRelatedContacts get() = getAllRelatedContacts()

val NewDealEntity.isFinal get() = isFinal()

val NewDealEntity.isWon get() = isWon()

val NewDealEntity.isLost get() = isLost()

val NewDealEntity.isPrivate get() = isPrivate()
