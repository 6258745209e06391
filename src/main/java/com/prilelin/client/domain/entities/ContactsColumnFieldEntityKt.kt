/*
 * Extension functions that turn a contacts column into a DataFieldMemberEntity. The column's
 * presentation is mapped to a field type by converting ColumnFieldType into DataFieldKind. Every
 * column converted here lands in one fixed workflow group.
 */
@file:JvmName("ContactsColumnFieldEntityKt")

package com.prilelin.client.domain.entities

/**
 * This shared group id and name put every converted column under the same "Workflow Fields" group.
 */
private const val WorkflowGroupId = "id:workflow_group"
private const val WorkflowGroupName = "Workflow Fields"

/**
 * The column's name fills both fieldId and name. The value starts as null.
 */
fun ContactsColumnFieldEntity.toDataField() = DataFieldMemberEntity(
    fieldId = this.name,
    value = null,
    groupId = WorkflowGroupId,
    groupName = WorkflowGroupName,
    name = this.name,
    fieldType = this.presentation.toDataFieldType(),
)

/**
 * values are passed through unchanged. The type string is parsed into a ColumnFieldType, mapped to
 * the matching DataFieldKind, and then stored as that kind's toString().
 */
fun ColumnFieldPresentationEntity.toDataFieldType() = DataFieldTypeEntity(
    values = this.values,
    fieldKind = when (ColumnFieldType.fromString(this.type)) {
        // The when lists every ColumnFieldType case with no else, so adding a new case will not
        // compile until it is mapped here.
        ColumnFieldType.ShortString -> DataFieldKind.ShortString
        ColumnFieldType.LongString -> DataFieldKind.LongString
        ColumnFieldType.Choice -> DataFieldKind.Choice
        ColumnFieldType.DateTime -> DataFieldKind.DateTime
        ColumnFieldType.Address -> DataFieldKind.Address
        ColumnFieldType.Number -> DataFieldKind.Number
        ColumnFieldType.Boolean -> DataFieldKind.Boolean
        ColumnFieldType.User -> DataFieldKind.User
    }.toString(),
)
