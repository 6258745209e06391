package com.prilelin.client.common.vendor.gson

/**
 * Marks a request property that is sent as JSON null when it is null, where Gson would otherwise
 * leave it out (for example to clear a value on the server). Needs [SerializeNullTypeAdapterFactory]
 * on the Gson that writes the request.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class SerializeNull
