package com.prilelin.client.domain.errors

/**
 * The data a screen opened for could not be loaded; screens show their error state for it
 * instead of a snackbar.
 */
class DataLoadingError : Throwable()
