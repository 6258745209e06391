package com.prilelin.client.common.navigation

/**
 * A request from a screen to go somewhere. Each screen declares its own sealed set of these
 * (XNavigationEvent) and binds its feature's news to the Coordinator, which turns every event into
 * a router command.
 */
interface NavigationEvent
