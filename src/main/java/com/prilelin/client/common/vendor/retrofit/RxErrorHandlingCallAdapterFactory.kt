/*
 * Makes Retrofit's RxJava2 service calls report every failure as an AppError. The factory asks an
 * asynchronous RxJava2CallAdapterFactory for the adapter that matches a service method's return
 * type, then wraps that adapter. When a call is adapted, the wrapper uses the raw return type to
 * pick the stream kind and attaches an onErrorResumeNext that converts the throwable.
 * IOExceptions, HTTP errors whose body parses, and all other failures each map to a different
 * AppError kind. Instances come only from create, because the constructor is private.
 */
package com.prilelin.client.common.vendor.retrofit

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
import java.io.IOException
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class RxErrorHandlingCallAdapterFactory private constructor() : CallAdapter.Factory() {
    /**
     * With createAsync, the delegate's adapters run calls through Call.enqueue instead of
     * executing them on the subscribing thread.
     */
    private val original: RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.createAsync()

    override fun get(
        returnType: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *> {
        // Each service method gets its own wrapper that keeps the return type, because adapt needs
        // it later to choose the stream kind.
        return RxCallAdapterWrapper(returnType, original[returnType, annotations, retrofit] as CallAdapter<Any, Any>)
    }

    inner class RxCallAdapterWrapper(
        private val returnType: Type,
        private val wrapped: CallAdapter<Any, Any>
    ) :
        CallAdapter<Any, Any> {

        override fun responseType(): Type {
            // Delegating keeps the body type the delegate derived, for example User for
            // Single<User>.
            return wrapped.responseType()
        }

        override fun adapt(call: Call<Any>): Any {
            // getRawType removes generic arguments, so Single<List<User>> gives Single.class,
            // which the equality checks below can match.
            val c: Class<*> = getRawType(returnType)
            val isFlowable = c == Flowable::class.java
            val isSingle = c == Single::class.java
            val isMaybe = c == Maybe::class.java
            val isCompletable = c == Completable::class.java

            // Only the error path is rewritten, and emitted items pass through unchanged. Any
            // return type that fails all four checks is handled as an Observable.
            return when {
                isFlowable -> {
                    (wrapped.adapt(call) as Flowable<*>).onErrorResumeNext { t: Throwable ->
                        Flowable.error(
                            convertToBaseException(t)
                        )
                    }
                }
                isSingle -> {
                    (wrapped.adapt(call) as Single<*>).onErrorResumeNext { t: Throwable ->
                        Single.error(
                            convertToBaseException(t)
                        )
                    }
                }
                isMaybe -> {
                    (wrapped.adapt(call) as Maybe<*>).onErrorResumeNext { t: Throwable ->
                        Maybe.error(
                            convertToBaseException(t)
                        )
                    }
                }
                isCompletable -> {
                    (wrapped.adapt(call) as Completable).onErrorResumeNext { t: Throwable ->
                        Completable.error(
                            convertToBaseException(t)
                        )
                    }
                }
                else -> {
                    (wrapped.adapt(call) as Observable<*>).onErrorResumeNext { t: Throwable ->
                        Observable.error(
                            convertToBaseException(t)
                        )
                    }
                }
            }
        }

        // Maps any failure to an AppError; HTTP errors use the server's error body when it parses
        private fun convertToBaseException(throwable: Throwable): AppError {
            return when (throwable) {
                is AppError -> throwable
                is IOException -> AppError.toNetworkError(throwable)
                is HttpException -> {
                    val response = throwable.response()
                    // string() consumes the error body, so this single read supplies both the log
                    // entry and the parse.
                    val errorBodyString = response?.errorBody()?.string()
                    errorBodyString?.let {
                        try {
                            // The raw body is logged before parsing, so it is still recorded when
                            // parsing fails.
                            FirebaseCrashlytics.getInstance().log(errorBodyString)
                            val errorEntity: ErrorEntity? = Gson().fromJson(
                                errorBodyString,
                                ErrorEntity::class.java
                            )
                            // Because let is inline, this return leaves convertToBaseException
                            // directly. If the body parses to null, the result falls back to an
                            // HTTP error built from the response.
                            return errorEntity?.let { AppError.toServerError(it) }
                                ?: AppError.toHttpError(response)
                        } catch (e: JsonParseException) {
                            // A malformed body is recorded here, and execution then falls through
                            // to the unexpected-error result.
                            FirebaseCrashlytics.getInstance().recordException(e)
                        } catch (e: IOException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                    // Reached when there is no error body or a catch above ran.
                    AppError.toUnexpectedError(throwable)
                }
                else -> AppError.toUnexpectedError(throwable)
            }
        }
    }

    companion object {
        fun create(): CallAdapter.Factory {
            // Each call builds a new factory with its own delegate factory.
            return RxErrorHandlingCallAdapterFactory()
        }
    }
}
