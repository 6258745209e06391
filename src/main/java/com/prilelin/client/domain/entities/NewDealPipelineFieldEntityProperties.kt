/*
 * Extension properties that add no state of their own: every read or write calls the matching
 * NewDealPipelineFieldEntity function again, and nothing is cached here.
 */
package com.prilelin.client.domain.entities

// The field editors read and write a field's derived values as properties (field.company,
// field.address, field.formattedValue, field.isPhoneGroup, ...); each one is the
// NewDealPipelineFieldEntity function of the same name.

val NewDealPipelineFieldEntity.formattedValue get() = getFormattedValue()

val NewDealPipelineFieldEntity.parsedValue get() = getParsedValue()

/**
 * Assigning field.address passes the new value to setAddress, and reading it goes back through
 * getAddress, so the value read back is whatever that pair of functions keeps.
 */
var NewDealPipelineFieldEntity.address
    get() = getAddress()
    set(value) = setAddress(value)

/**
 * Same pairing as address: writing field.company calls setCompany, and reading it calls
 * getCompany.
 */
var NewDealPipelineFieldEntity.company
    get() = getCompany()
    set(value) = setCompany(value)

val NewDealPipelineFieldEntity.emptyCompanyValue get() = getEmptyCompanyValue()

val NewDealPipelineFieldEntity.isBirthdayField get() = isBirthdayField()

val NewDealPipelineFieldEntity.isDomainField get() = isDomainField()

val NewDealPipelineFieldEntity.isSkypeField get() = isSkypeField()

val NewDealPipelineFieldEntity.isContactEmploymentField get() = isContactEmploymentField()

val NewDealPipelineFieldEntity.isSkypeGroup get() = isSkypeGroup()

val NewDealPipelineFieldEntity.isPhoneGroup get() = isPhoneGroup()

val NewDealPipelineFieldEntity.isEmailGroup get() = isEmailGroup()

val NewDealPipelineFieldEntity.isDescriptionGroup get() = isDescriptionGroup()

val NewDealPipelineFieldEntity.isUrlGroup get() = isUrlGroup()

val NewDealPipelineFieldEntity.isSocialGroup get() = isSocialGroup()

val NewDealPipelineFieldEntity.isAddressGroup get() = isAddressGroup()
