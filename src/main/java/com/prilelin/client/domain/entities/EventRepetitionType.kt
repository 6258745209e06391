/*
 * Lists how an event repeats, from not at all to a custom rule.
 */
package com.prilelin.client.domain.entities

enum class EventRepetitionType {
  Nothing,
  Daily,
  Weekly,
  Monthly,
  Yearly,
  Custom;
}
