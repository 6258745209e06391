package com.prilelin.client.common.platform.recyclerview

/**
 * The shared spinner row delegate of plain lists (see progressBarDelegate).
 */
fun getProgressBarDelegate() = progressBarDelegate
