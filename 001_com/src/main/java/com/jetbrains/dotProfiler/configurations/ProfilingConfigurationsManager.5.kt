package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManagerListener
import com.intellij.openapi.components.Service
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {
    class MyRunManagerListener : RunManagerListener
    {
        companion object {
            private fun stateErrorSite64(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                // A null cell means not yet linked. A linkage error is kept too, so it is not
                // retried.
                var linked = CallSiteLinkage.cells[64]
                if (linked == null) {
                    linked = try {
                        CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00e4", callSiteType()),
                            null)
                    } catch (error: LinkageError) {
                        CallSiteLinkage.keep(64, null, error)
                    }
                }
                try {
                    // invokeExact needs the exact (Any?, Long, Long) -> IllegalStateException
                    // type, which the cast supplies.
                    return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass<RuntimeException>(thrown)
                }
            }

            private fun stateErrorSite65(p0: Any?, p1: Long, p2: Long): IllegalStateException {
                // Same scheme as cell 64, with its own cell.
                var linked = CallSiteLinkage.cells[65]
                if (linked == null) {
                    linked = try {
                        CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00e4", callSiteType()),
                            null)
                    } catch (error: LinkageError) {
                        CallSiteLinkage.keep(65, null, error)
                    }
                }
                try {
                    return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
                } catch (thrown: Throwable) {
                    throw CallSiteLinkage.pass<RuntimeException>(thrown)
                }
            }
        }
    }

    // Call-site linkage helpers: linked call sites are cached in a shared array,
    // and a linkage failure is kept and rethrown on every later use.
    private class CallSiteLinkage(
        val value: Any?,
        val error: LinkageError?
    ) {
        fun get(): Any? {
            // A cached linkage failure is thrown again on each use instead of running the
            // bootstrap again.
            if (error != null) {
                throw error
            }
			return value;
        }

        companion object {
            /**
             * Cell indexes must stay below 73.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage?>(73)

            // Rethrows any throwable unchanged, checked or not.
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
                // The cast to T is erased, so the original throwable escapes unwrapped. The return
                // type only lets callers write throw.
                throw (thrown as T)
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                // An existing LinkageError cause is returned as is. Otherwise the reflective
                // exception maps to the matching error type.
                if (thrown.cause is LinkageError) {
                    return thrown.cause as LinkageError
                }

                val error = when (thrown) {
                    is IllegalAccessException -> IllegalAccessError(thrown.message)
                    is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                    is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                    else -> IncompatibleClassChangeError(thrown.message)
                }

                error.initCause(thrown.cause ?: thrown)
                return error
            }

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
                // Only the first result for a cell is stored. A thread that loses the race gets
                // the winner's entry, so every caller sees one outcome.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells[cell]
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    // arguments[2] is the requested call-site type. A target of any other type is
                    // rejected and surfaces as BootstrapMethodError.
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // The bootstrap must take a Lookup first and at least one more parameter.
                    if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                    ) {
                        throw BootstrapMethodError()
                    }
                    // Passing the result through identity of arguments[2] converts it to that
                    // class, so a mismatch fails as ClassCastException, wrapped below.
                    return MethodHandles.identity(arguments[2] as Class<*>)
                        .invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }
        }
    }
}
