package com.prilelin.client.domain.entities

fun ChangeEntity.handleFieldType(fields: List<NewDealPipelineFieldEntity>) = apply {
    if (ChangeType.of(changeType) == ChangeType.FieldsValues) {
        fields.find { it.fieldName == fieldName }?.let {
            fieldType = it.fieldType
            presentation = it.presentation
        }
    }
    // Runs after the field lookup, so these fixed values override it. The name becomes e.g.
    // "expected close date".
    if (fieldName == "expected_close_date" || fieldName == "actual_close_date") {
        fieldType = DataFieldTypeEntity(text = "datetime")
        fieldName = fieldName?.replace("_", " ")
        presentation = DataFieldPresentationEntity()
    } else if (fieldName == "amount") {
        presentation = DataFieldPresentationEntity(
            type = "financial"
        )
    }
}
