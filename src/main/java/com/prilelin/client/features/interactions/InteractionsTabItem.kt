/*
 * Models the pager's tabs as a sealed class with one subclass per tab kind, each holding a title
 * and an inEventId string.
 */
package com.prilelin.client.features.interactions

/**
 * Because the class is sealed, the adapter's when needs no else branch. A new subclass will not
 * compile there until it gets a branch.
 */
sealed class InteractionsTabItem (val title: String, val inEventId: String) {

    class AllTypes(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

    class Tasks(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

    class Events(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

    class Calls(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

    class Deals(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

    class Notes(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

    class Messages(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

    class Files(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

    class WebformResponses(title: String, inEventId: String) : InteractionsTabItem(title, inEventId)

}
