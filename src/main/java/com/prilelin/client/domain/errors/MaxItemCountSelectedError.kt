package com.prilelin.client.domain.errors

/**
 * Extends Throwable directly; the screen that raised it formats the limit from its own state.
 */
class MaxItemCountSelectedError : Throwable()
