/*
 * Retrofit PUT that sends a request body to a per-call absolute URL with caller headers,
 * completing without a result.
 */
package com.prilelin.client.data.datasources

import io.reactivex.Completable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.PUT
import retrofit2.http.Url

interface UploadFilesWebApi {

    @PUT
    fun uploadFile(
        @Url url: String,
        @Body body: RequestBody,
        @HeaderMap headers: Map<String, String>,
    ): Completable
}
