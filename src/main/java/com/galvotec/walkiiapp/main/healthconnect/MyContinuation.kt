/*
 * Adapts a BiConsumer callback into a Continuation, so that code outside coroutines can start
 * suspend functions and receive the outcome. The one-argument overload runs on
 * Dispatchers.Default.
 */
package com.galvotec.walkiiapp.main.healthconnect

import java.util.function.BiConsumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

fun <R> getContinuation(
    onFinished: BiConsumer<R?, Throwable?>,
    dispatcher: CoroutineDispatcher
) = object : Continuation<R> {
    override val context: CoroutineContext
        get() = dispatcher

    override fun resumeWith(result: Result<R>) {
        // On success the throwable is null; on failure the value is null and the exception is
        // passed.
        onFinished.accept(result.getOrNull(), result.exceptionOrNull())
    }
}

fun <R> getContinuation(
    onFinished: BiConsumer<R?, Throwable?>,
) = getContinuation<R>(onFinished, Dispatchers.Default)
