/*
 * Retrofit call adapter factory that asks RxJava2's asynchronous factory for an adapter and wraps
 * it. The wrapper lets the delegate build the reactive type, then attaches onErrorResumeNext so
 * each error is rethrown through convertToBaseException. I/O failures become network errors, HTTP
 * errors with a body become server or HTTP errors where parsing allows, and anything else becomes
 * an unexpected error.
 */
package com.prilelin.client.rx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.prilelin.client.domain.entities.ErrorEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.IOException
import java.lang.reflect.Type

/**
 * Wraps the RxJava2 call adapter so that every error emitted by a call is converted to an [AppError].
 */
class RxErrorHandlingCallAdapterFactory private constructor() : CallAdapter.Factory() {
    /**
     * createAsync makes the delegate enqueue calls instead of executing them on the subscribing
     * thread.
     */
    private val original: RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.createAsync()
    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): CallAdapter<Any, Any> {
        return RxCallAdapterWrapper(
            returnType,
            original.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>
        )
    }

    inner class RxCallAdapterWrapper(private val returnType: Type, private val wrapped: CallAdapter<Any,Any>) : CallAdapter<Any, Any> {

        /**
         * Delegated so Retrofit converts the body to the same type the RxJava adapter expects.
         */
        override fun responseType(): Type = wrapped.responseType()

        override fun adapt(call: Call<Any>): Any =
            when (getRawType(returnType)) {
                // The raw return type picks the matching error operator; any type not listed here
                // is cast to Observable.
                Flowable::class.java -> (wrapped.adapt(call) as Flowable<*>).onErrorResumeNext { throwable ->
                    Flowable.error(convertToBaseException(throwable))
                }
                Single::class.java -> (wrapped.adapt(call) as Single<*>).onErrorResumeNext { throwable ->
                    Single.error(convertToBaseException(throwable))
                }
                Maybe::class.java -> (wrapped.adapt(call) as Maybe<*>).onErrorResumeNext { throwable: Throwable ->
                    Maybe.error(convertToBaseException(throwable))
                }
                Completable::class.java -> (wrapped.adapt(call) as Completable).onErrorResumeNext { throwable ->
                    Completable.error(convertToBaseException(throwable))
                }
                else -> (wrapped.adapt(call) as Observable<*>).onErrorResumeNext { throwable ->
                    Observable.error(convertToBaseException(throwable))
                }
            }

        /**
         * An AppError passes through unchanged, so errors already converted upstream are not
         * wrapped twice.
         */
        @Suppress("unchecked_cast")
        private fun convertToBaseException(throwable: Throwable): AppError =
            when (throwable) {
                is AppError -> throwable
                is IOException -> AppError.toNetworkError(throwable)
                is HttpException -> {
                    val response = throwable.response()
                    // Reading the error body consumes it, so it is read once here; a missing
                    // response or body leads to an unexpected error.
                    val responseBody = response?.errorBody()?.string()
                    if (responseBody != null) {
                        try {
                            // Reported before parsing, so the HTTP failure is recorded whether or
                            // not the body parses.
                            FirebaseCrashlytics.getInstance().recordException(throwable)
                            val errorEntity = Gson().fromJson(responseBody, ErrorEntity::class.java)
                            // Gson yields null for an empty body, in which case the error is built
                            // from the HTTP response instead of a parsed entity.
                            errorEntity?.let { AppError.toServerError(it) } ?: AppError.toHttpError(response)
                        } catch (exception: JsonParseException) {
                            FirebaseCrashlytics.getInstance().recordException(exception)
                            // A body that does not parse as ErrorEntity is reported separately and
                            // still surfaces as an unexpected error carrying the HTTP exception.
                            AppError.toUnexpectedError(throwable)
                        } catch (exception: IOException) {
                            FirebaseCrashlytics.getInstance().recordException(exception)
                            AppError.toUnexpectedError(throwable)
                        }
                    } else {
                        AppError.toUnexpectedError(throwable)
                    }
                }
                else -> AppError.toUnexpectedError(throwable)
            }
    }

    companion object {
        /**
         * The private constructor leaves this as the only way to obtain the factory.
         */
        fun create(): CallAdapter.Factory {
            return RxErrorHandlingCallAdapterFactory()
        }
    }
}
