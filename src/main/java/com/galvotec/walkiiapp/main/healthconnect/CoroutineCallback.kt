package com.galvotec.walkiiapp.main.healthconnect

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface CoroutineCallback<RESULT> {
    companion object {
        /**
         * fun of bridging between coroutine and other asynchronous codes.
         */
        @JvmOverloads
        fun <R> call(callback : CoroutineCallback<R>, dispatcher: CoroutineDispatcher = Dispatchers.Default) : Continuation<R> {
            // The dispatcher becomes the coroutine context, so a suspend function started with
            // this continuation runs there, on Dispatchers.Default unless one is passed.
            return object : Continuation<R> {
                override val context: CoroutineContext
                    get() = dispatcher

                override fun resumeWith(result: Result<R>) {
                    // A failure gives a null result. A success whose value is null also gives two
                    // nulls, so test error, not result.
                    callback.onComplete(result.getOrNull(), result.exceptionOrNull())
                }
            }
        }
    }

    /**
     * used for getting coroutine result when what need to bridge is a coroutine.
     *
     * @param result is nullable. If error happened, result is null.
     * @param error is nullable. If no issue happened, error is null.
     */
    fun onComplete(result : RESULT?, error : Throwable?)
}
