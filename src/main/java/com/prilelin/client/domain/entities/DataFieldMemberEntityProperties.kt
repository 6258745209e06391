package com.prilelin.client.domain.entities

// The contact field screens read a field's derived values as properties (field.formattedValue,
// field.parsedValue, field.showGroupLogo); each one is the DataFieldMemberEntity function of the
// same name.

val DataFieldMemberEntity.formattedValue get() = getFormattedValue()

val DataFieldMemberEntity.parsedValue get() = getParsedValue()

val DataFieldMemberEntity.showGroupLogo get() = getShowGroupLogo()
