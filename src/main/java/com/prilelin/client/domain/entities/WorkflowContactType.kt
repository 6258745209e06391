/*
 * Three contact kinds: an existing contact, a person or a company.
 */
package com.prilelin.client.domain.entities

enum class WorkflowContactType {
    Existing,
    Person,
    Company
}
