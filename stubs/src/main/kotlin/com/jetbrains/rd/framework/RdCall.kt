// Stand-in for the host's protocol calls (com.jetbrains.rd.framework): written from the plug-in's calls alone.
// There is no wire here: the back-end stand-in sets a handler, and start() answers through it at once.
package com.jetbrains.rd.framework

interface IRdTask<out T> {
    /** The answer, or the back end's failure rethrown. */
    fun result(): T
}

interface IRdCall<in TReq, out TRes> {
    fun start(request: TReq): IRdTask<TRes>
}

typealias RdFault = com.jetbrains.rd.util.reactive.RdFault

class RdCall<TReq, TRes> : IRdCall<TReq, TRes> {
    private var handler: ((TReq) -> TRes)? = null

    fun set(handler: (TReq) -> TRes) {
        this.handler = handler
    }

    /** Waits for the answer; a failure on the back end comes back as RdFault. */
    suspend fun startSuspending(request: TReq): TRes = start(request).result()

    /** The same, for as long as the lifetime lives. */
    suspend fun startSuspending(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, request: TReq): TRes {
        if (!lifetime.isAlive) throw kotlinx.coroutines.CancellationException("lifetime has ended")
        return startSuspending(request)
    }

    /** Waits for the answer on the calling thread. */
    fun sync(request: TReq): TRes = start(request).result()

    override fun start(request: TReq): IRdTask<TRes> {
        val answer = runCatching {
            val current = handler ?: throw RdFault("no handler on the back end")
            current(request)
        }
        return object : IRdTask<TRes> {
            override fun result(): TRes = answer.getOrThrow()
        }
    }
}
