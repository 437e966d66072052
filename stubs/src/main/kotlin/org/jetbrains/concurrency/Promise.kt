// Stand-in for the host's promises (org.jetbrains.concurrency): written from the plug-in's calls alone.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.function.Function

/**
 * The host's Promise also offers onError, onProcessed and blockingGet, which this stub lacks.
 */
interface Promise<T> {
    fun <R> then(done: Function<in T, out R>): Promise<R>
    fun onSuccess(handler: java.util.function.Consumer<in T>): Promise<T> = then { handler.accept(it); it }
}

open class AsyncPromise<T> : Promise<T>, Future<T?> {
    private val future = CompletableFuture<T>()

    fun setResult(result: T) {
        future.complete(result)
    }

    fun setError(error: Throwable) {
        future.completeExceptionally(error)
    }

    override fun <R> then(done: Function<in T, out R>): Promise<R> {
        val next = AsyncPromise<R>()
        future.whenComplete { value, error ->
            if (error != null) next.setError(error) else runCatching { done.apply(value) }.fold(next::setResult, next::setError)
        }
        return next
    }

    override fun cancel(mayInterruptIfRunning: Boolean) = future.cancel(mayInterruptIfRunning)
    override fun isCancelled() = future.isCancelled
    override fun isDone() = future.isDone

    /** A failed promise gives null, as the host's does. */
    override fun get(): T? = try { future.get() } catch (e: ExecutionException) { null }
    override fun get(timeout: Long, unit: TimeUnit): T? = try { future.get(timeout, unit) } catch (e: ExecutionException) { null }
}

fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().also { it.setResult(value) }
