package com.prilelin.client.domain.entities

// The contact field screens read a field's derived values as properties (field.formattedValue,
// field.parsedValue, field.showGroupLogo, field.isEditable, field.isSocialGroup ...); each one is
// the DataFieldMemberEntity function of the same name.

val DataFieldMemberEntity.formattedValue get() = getFormattedValue()

val DataFieldMemberEntity.parsedValue get() = getParsedValue()

val DataFieldMemberEntity.showGroupLogo get() = getShowGroupLogo()

val DataFieldMemberEntity.isEditable get() = isEditable()

val DataFieldMemberEntity.isBirthdayField get() = isBirthdayField()

val DataFieldMemberEntity.isDomainField get() = isDomainField()

val DataFieldMemberEntity.isSkypeField get() = isSkypeField()

val DataFieldMemberEntity.isSkypeGroup get() = isSkypeGroup()

val DataFieldMemberEntity.isSocialGroup get() = isSocialGroup()

val DataFieldMemberEntity.isAddressGroup get() = isAddressGroup()

val DataFieldMemberEntity.isContactInfoGroup get() = isContactInfoGroup()
