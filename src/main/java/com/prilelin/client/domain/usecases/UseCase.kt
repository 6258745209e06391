package com.prilelin.client.domain.usecases

/**
 * Marker for the domain use cases. Each one exposes its work as `invoke(...)`.
 */
interface UseCase
