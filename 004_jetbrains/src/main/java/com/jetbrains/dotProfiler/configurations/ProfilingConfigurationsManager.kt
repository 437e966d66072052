/*
 * Keeps, for each project, the profiling configuration that matches the run configuration selected
 * in the IDE, and starts profiling with it. MyRunManagerListener pushes the selected
 * RunnerAndConfigurationSettings into currentRunConfiguration on the protocol scheduler. The init
 * block turns that into an OS/runtime through RunConfigurationToOsAndRuntimeCacheService, reads
 * the matching configuration list and active id from the DotProfilingConfigurationsHost model, and
 * composes both into selectedConfigurationView. ProtocolListener mirrors the tracked run
 * configuration into the host model once the host extension exists. The companion objects hold
 * character-keyed string decoders and method-handle call sites that link on first use and cache
 * their handle or error in the shared CallSiteLinkage.cells array.
 */
package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.dotProfiler.createDotProfilerData
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.runProfiling
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.dotTrace.BootstrapHost
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.protocol
import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities

/**
 * Registered as a project-level service, so getInstance hands out one instance per Project. Every
 * subscription made in init is tied to serviceLifetime, so the handlers stop together with the
 * service.
 */
@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {
    companion object {
        /**
         * Looks the service up with project.service(), so the service container creates it on
         * first request; use this where the manager has to exist.
         */
        fun getInstance(project: Project): ProfilingConfigurationsManager = project.service()
        /**
         * Returns null when the container has no instance to give, instead of failing. The
         * listeners below use it and skip their work on null.
         */
        private fun tryGetInstance(project: Project): ProfilingConfigurationsManager? = project.serviceOrNull()
    /**
     * Text of the user-data key name, produced by ConfigurationsHelper.decodeString from three
     * unsigned 64-bit literals when the companion is initialised.
     */
    val CURRENT_PROFILING_RUNTIME_CONFIGURATION_KEY_STRING = ConfigurationsHelper.decodeString(0x18c422c9180663fbUL, 0xb326987a179d760cuL, 0x20f9d40e5b020230uL)
    /**
     * Key under which a RunConfiguration can be stored in any UserDataHolder. Code that reads the
     * value has to use this same Key instance that was used to store it.
     */
    val CURRENT_PROFILING_RUNTIME_CONFIGURATION_KEY = Key<RunConfiguration>(CURRENT_PROFILING_RUNTIME_CONFIGURATION_KEY_STRING)
        /**
         * Encoded source strings for the companion decodeString, addressed by the slot it
         * computes. Being lateinit, the array has to be assigned before the first decodeString
         * call reads it.
         */
        private lateinit var encodedStrings: Array<String>
        /**
         * Cache of decoded, interned strings that runs parallel to encodedStrings. A slot is
         * filled on its first decode and reused by every later call.
         */
        private lateinit var decodedStrings: Array<String>

        // Decodes the string at the slot picked by indexKey and mix, caching the result.
        // The first character selects the seed; even and odd characters use separate rolling keys.
        private fun decodeString(indexKey: Int, charKey: Int, mix: Int): String {
            // Slot selection XORs indexKey, mix and the constant 0x6a7f and keeps 16 bits, so a
            // slot anywhere from 0 to 65535 can be requested and both arrays must cover every slot
            // actually asked for. Example: indexKey 0x6a7f with mix 0 gives slot 0.
            val index = (indexKey xor mix xor 0x6a7f) and 0xFFFF

            // Only the first request for a slot decodes anything; later calls go straight to the
            // cached value, so each encoded string is read once.
            if (decodedStrings[index] == null) {
                // The decode works on a fresh char array, so encodedStrings itself is left
                // unchanged.
                val chars = encodedStrings[index].toCharArray()

                // The low byte of the first encoded character picks the seed from a fixed
                // substitution with explicit entries for 0x00 to 0xfe; the else branch covers
                // 0xff. The encoded string needs at least one character, because chars[0] is read
                // without a check.
                val seed = when (chars[0].toInt() and 0xFF) {
                    0x00 -> 0xc6
                    0x01 -> 0x42
                    0x02 -> 0xc5
                    0x03 -> 0x44
                    0x04 -> 0xbe
                    0x05 -> 0xdc
                    0x06 -> 0x66
                    0x07 -> 0xc8
                    0x08 -> 0xfe
                    0x09 -> 0x5e
                    0x0a -> 0x34
                    0x0b -> 0x76
                    0x0c -> 0x6f
                    0x0d -> 0x7d
                    0x0e -> 0x22
                    0x0f -> 0x72
                    0x10 -> 0xe3
                    0x11 -> 0x95
                    0x12 -> 0x88
                    0x13 -> 0xa7
                    0x14 -> 0x04
                    0x15 -> 0xd0
                    0x16 -> 0xc7
                    0x17 -> 0x6d
                    0x18 -> 0x15
                    0x19 -> 0x67
                    0x1a -> 0xd8
                    0x1b -> 0xb5
                    0x1c -> 0xa8
                    0x1d -> 0xfa
                    0x1e -> 0xaa
                    0x1f -> 0x9c
                    0x20 -> 0x2d
                    0x21 -> 0x9b
                    0x22 -> 0x12
                    0x23 -> 0xdb
                    0x24 -> 0x43
                    0x25 -> 0x7a
                    0x26 -> 0x5a
                    0x27 -> 0x45
                    0x28 -> 0x81
                    0x29 -> 0x68
                    0x2a -> 0x01
                    0x2b -> 0x50
                    0x2c -> 0x47
                    0x2d -> 0x87
                    0x2e -> 0x32
                    0x2f -> 0x4c
                    0x30 -> 0x1f
                    0x31 -> 0xe7
                    0x32 -> 0xda
                    0x33 -> 0x99
                    0x34 -> 0x1b
                    0x35 -> 0x2a
                    0x36 -> 0x55
                    0x37 -> 0xe4
                    0x38 -> 0xbd
                    0x39 -> 0x4b
                    0x3a -> 0xf9
                    0x3b -> 0xe2
                    0x3c -> 0x59
                    0x3d -> 0x73
                    0x3e -> 0x8f
                    0x3f -> 0x31
                    0x40 -> 0xc4
                    0x41 -> 0xe8
                    0x42 -> 0xb6
                    0x43 -> 0x3b
                    0x44 -> 0xbf
                    0x45 -> 0x7c
                    0x46 -> 0x98
                    0x47 -> 0x2e
                    0x48 -> 0x38
                    0x49 -> 0xa9
                    0x4a -> 0xb8
                    0x4b -> 0xd4
                    0x4c -> 0xee
                    0x4d -> 0x62
                    0x4e -> 0x84
                    0x4f -> 0x75
                    0x50 -> 0xcb
                    0x51 -> 0x37
                    0x52 -> 0xea
                    0x53 -> 0x09
                    0x54 -> 0xc2
                    0x55 -> 0x25
                    0x56 -> 0xe9
                    0x57 -> 0x11
                    0x58 -> 0x6b
                    0x59 -> 0x8c
                    0x5a -> 0xb0
                    0x5b -> 0x4a
                    0x5c -> 0xbc
                    0x5d -> 0xca
                    0x5e -> 0xd5
                    0x5f -> 0x0d
                    0x60 -> 0x4d
                    0x61 -> 0xce
                    0x62 -> 0xef
                    0x63 -> 0x0e
                    0x64 -> 0xfd
                    0x65 -> 0x40
                    0x66 -> 0x54
                    0x67 -> 0x85
                    0x68 -> 0x5f
                    0x69 -> 0x10
                    0x6a -> 0xcd
                    0x6b -> 0x23
                    0x6c -> 0x16
                    0x6d -> 0xe1
                    0x6e -> 0xd3
                    0x6f -> 0xab
                    0x70 -> 0xc1
                    0x71 -> 0x4e
                    0x72 -> 0x4f
                    0x73 -> 0x5b
                    0x74 -> 0xec
                    0x75 -> 0x06
                    0x76 -> 0xf6
                    0x77 -> 0xcc
                    0x78 -> 0x52
                    0x79 -> 0x03
                    0x7a -> 0xb4
                    0x7b -> 0x0a
                    0x7c -> 0xac
                    0x7d -> 0x90
                    0x7e -> 0x2b
                    0x7f -> 0xa6
                    0x80 -> 0xf2
                    0x81 -> 0x94
                    0x82 -> 0x39
                    0x83 -> 0x1d
                    0x84 -> 0x83
                    0x85 -> 0xa5
                    0x86 -> 0x5c
                    0x87 -> 0x6c
                    0x88 -> 0x56
                    0x89 -> 0x18
                    0x8a -> 0x8a
                    0x8b -> 0xb9
                    0x8c -> 0x0f
                    0x8d -> 0x8d
                    0x8e -> 0x86
                    0x8f -> 0x2c
                    0x90 -> 0x69
                    0x91 -> 0x1c
                    0x92 -> 0xf5
                    0x93 -> 0x28
                    0x94 -> 0xa0
                    0x95 -> 0x60
                    0x96 -> 0x6a
                    0x97 -> 0x36
                    0x98 -> 0x27
                    0x99 -> 0x8e
                    0x9a -> 0xdf
                    0x9b -> 0x3a
                    0x9c -> 0x79
                    0x9d -> 0x96
                    0x9e -> 0xae
                    0x9f -> 0x82
                    0xa0 -> 0x46
                    0xa1 -> 0x00
                    0xa2 -> 0x5d
                    0xa3 -> 0x63
                    0xa4 -> 0xbb
                    0xa5 -> 0x6e
                    0xa6 -> 0xe5
                    0xa7 -> 0x08
                    0xa8 -> 0x9a
                    0xa9 -> 0x26
                    0xaa -> 0x07
                    0xab -> 0xd1
                    0xac -> 0xe0
                    0xad -> 0x35
                    0xae -> 0x7e
                    0xaf -> 0x53
                    0xb0 -> 0xd6
                    0xb1 -> 0xf1
                    0xb2 -> 0x70
                    0xb3 -> 0xc0
                    0xb4 -> 0xd2
                    0xb5 -> 0x77
                    0xb6 -> 0x3d
                    0xb7 -> 0xb7
                    0xb8 -> 0x58
                    0xb9 -> 0x97
                    0xba -> 0xd7
                    0xbb -> 0x93
                    0xbc -> 0x0b
                    0xbd -> 0x65
                    0xbe -> 0x49
                    0xbf -> 0x9d
                    0xc0 -> 0x74
                    0xc1 -> 0x14
                    0xc2 -> 0x48
                    0xc3 -> 0xf7
                    0xc4 -> 0xa2
                    0xc5 -> 0xf4
                    0xc6 -> 0xaf
                    0xc7 -> 0xde
                    0xc8 -> 0xba
                    0xc9 -> 0xf8
                    0xca -> 0xff
                    0xcb -> 0xfc
                    0xcc -> 0x30
                    0xcd -> 0x13
                    0xce -> 0x29
                    0xcf -> 0x91
                    0xd0 -> 0xb1
                    0xd1 -> 0xfb
                    0xd2 -> 0x71
                    0xd3 -> 0xf0
                    0xd4 -> 0x19
                    0xd5 -> 0x20
                    0xd6 -> 0x8b
                    0xd7 -> 0x9f
                    0xd8 -> 0x3f
                    0xd9 -> 0xc9
                    0xda -> 0xeb
                    0xdb -> 0xdd
                    0xdc -> 0x89
                    0xdd -> 0x7f
                    0xde -> 0x05
                    0xdf -> 0x9e
                    0xe0 -> 0x51
                    0xe1 -> 0x78
                    0xe2 -> 0x17
                    0xe3 -> 0x61
                    0xe4 -> 0x92
                    0xe5 -> 0x80
                    0xe6 -> 0xed
                    0xe7 -> 0x1e
                    0xe8 -> 0x21
                    0xe9 -> 0xd9
                    0xea -> 0xa4
                    0xeb -> 0xc3
                    0xec -> 0x2f
                    0xed -> 0xf3
                    0xee -> 0xb3
                    0xef -> 0x33
                    0xf0 -> 0x24
                    0xf1 -> 0x1a
                    0xf2 -> 0x02
                    0xf3 -> 0x57
                    0xf4 -> 0xb2
                    0xf5 -> 0xcf
                    0xf6 -> 0x64
                    0xf7 -> 0xa1
                    0xf8 -> 0xa3
                    0xf9 -> 0xad
                    0xfa -> 0x3e
                    0xfb -> 0x41
                    0xfc -> 0x3c
                    0xfd -> 0x7b
                    0xfe -> 0xe6
                    else -> 0x0c
                }

                // k2 starts as the low byte of charKey xor mix minus the seed, modulo 256.
                // Example: if charKey xor mix were 0x1234 and the seed 0x40, k2 = 0x34 - 0x40 =
                // -12, which the next line wraps to 244.
                var k2 = ((charKey xor mix) and 0xFF) - seed
                // The difference of two bytes lies in -255..255, so a single addition of 256 is
                // enough to bring it into 0..255.
                if (k2 < 0) k2 += 256

                // Infix and and ushr have equal precedence and group left to right, so this takes
                // bits 8..15 of charKey xor mix. With the same 0x1234 and seed 0x40, k3 = 0x12 -
                // 0x40 = -46, which wraps to 210.
                var k3 = ((charKey xor mix) and 0xFFFF ushr 8) - seed
                if (k3 < 0) k3 += 256

                // Characters at even indices use k2 and characters at odd indices use k3, so the
                // two keys evolve independently. XOR with a value below 256 changes only the low
                // byte of each UTF-16 char.
                for (i in chars.indices) {
                    val r = i % 2
                    // chars[i] is overwritten before the key update, so the feedback uses the
                    // decoded character rather than the encoded one. This is why decoding has to
                    // run strictly upward from index 0.
                    chars[i] = chars[i].code.xor(if (r == 0) k2 else k3).toChar()
                    if (r == 0) {
                        // On an 8-bit value, shl 5 or ushr 3 followed by the mask on the next line
                        // is a left rotation by five bits. XORing in the decoded character makes
                        // each later key depend on every earlier character of the same parity.
                        // Example: k2 = 0x81 rotates to 0x30 before the XOR.
                        k2 = (k2 shl 5 or (k2 ushr 3)) xor chars[i].code
                        // The mask keeps k2 within 0..255, so the shift cannot make the key grow
                        // from one character to the next.
                        k2 = k2 and 0xFF
                    } else {
                        // Same rotation and decoded-character feedback, applied to the odd-index
                        // key.
                        k3 = (k3 shl 5 or (k3 ushr 3)) xor chars[i].code
                        k3 = k3 and 0xFF
                    }
                }

                // Interning makes equal decoded strings share one instance across slots and
                // callers.
                decodedStrings[index] = String(chars).intern()
            }

            // An empty slot was filled just above, so the non-null assertion holds for every call
            // that reaches this line.
            return decodedStrings[index]!!
        }

        /**
         * Cell 0 holds a (long, long) -> int call site named c. The first call links it using the
         * bootstrap handle from lookupHandle and the type from longsToIntType.
         */
        private fun compareLongsA(first: Long, second: Long): Int {
            // cells[0] stays null until the first call. After that it holds an AtomicReference to
            // either the CallSite or the LinkageError, and linking is not attempted again.
            var linked = CallSiteLinkage.cells[0]
            if (linked == null) {
                // lookupHandle and site both run inside this try, so a LinkageError from either
                // one is stored in cell 0 in place of a site.
                linked = try {
                    CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", longsToIntType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(0, null, error)
                }
            }

            try {
                // invokeExact needs the argument types and the cast result to match the linked
                // type exactly. If cell 0 holds an error, the cast to CallSite throws, and that
                // exception also goes through pass.
                return (linked.get() as CallSite).target.invokeExact(first, second) as Int
            } catch (e: Throwable) {
                // pass rethrows runtime exceptions and errors unchanged and turns any checked
                // exception into an AssertionError, so this method declares no checked exceptions.
                throw CallSiteLinkage.pass(e)
            }
        }

        // Resolves the bootstrap method once and caches it, or caches the failure.
        private fun lookupHandle(): MethodHandle {
            // Cell 1 caches the bootstrap MethodHandle that every helper in this companion links
            // through, so the lookup happens once and is not repeated for each site.
            var linked = CallSiteLinkage.cells[1]
            if (linked == null) {
                linked = try {
                    // findStatic resolves the static method a on BootstrapHost with the type from
                    // lookupHandleType, and access is checked against this class's own lookup.
                    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", lookupHandleType()), null)
                } catch (error: ReflectiveOperationException) {
                    // Reflective failures such as a missing method or denied access are not
                    // LinkageErrors, so failure wraps them in ExceptionInInitializerError before
                    // they are cached.
                    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(1, null, error)
                }
            }
            // If cell 1 holds a Throwable instead of a handle, this cast throws ClassCastException
            // on every later call.
            return linked.get() as MethodHandle
        }

        /**
         * Bootstrap type: it takes the caller's Lookup, a name and the requested MethodType, and
         * returns a CallSite.
         */
        private fun lookupHandleType() = MethodType.methodType(CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))

        /**
         * (long, long) -> int. Integer.TYPE and Long.TYPE are the primitive classes, not the boxed
         * ones.
         */
        private fun longsToIntType() = MethodType.methodType(Integer.TYPE, arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE))

        /**
         * Cell 2: links a (long, long) -> boolean site named c and returns the Boolean produced by
         * its target for the two longs.
         */
        private fun testLongs(first: Long, second: Long): Boolean {
            var linked = CallSiteLinkage.cells[2]
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", longsToBoolType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(2, null, error)
                }
            }

            try {
                // The Boolean cast gives the primitive boolean return that longsToBoolType
                // declares, which invokeExact needs to match.
                return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * (long, long) -> boolean; javaPrimitiveType of Boolean is the primitive boolean class.
         */
        private fun longsToBoolType() = MethodType.methodType(Boolean::class.javaPrimitiveType, arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE))

        /**
         * Cell 3: links an (Object, long, long) -> IllegalStateException site and returns the
         * exception its target builds. It does not throw that exception itself.
         */
        private fun newErrorA(value: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells[3]
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", objectLongsToErrorType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(3, null, error)
                }
            }

            try {
                // The exception goes back to the caller, which decides whether to throw it.
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as IllegalStateException
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * In Kotlin, Long::class.java is the primitive long class, just like javaPrimitiveType, so
         * both long parameters of this type are primitive.
         */
        private fun objectLongsToErrorType(): MethodType = MethodType.methodType(
            IllegalStateException::class.java,
            arrayOf(Any::class.java, Long::class.java, Long::class.javaPrimitiveType))

        /**
         * Cell 4: same signature and link steps as newErrorA, but a separate site that keeps its
         * own target or error.
         */
        private fun newErrorB(value: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells[4]
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(4, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", objectLongsToErrorType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(4, null, error)
                }
            }

            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as IllegalStateException
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * Cell 5: links a (boolean, long, long) -> void site and calls it only for its effect.
         */
        private fun runBooleanLongs(flag: Boolean, first: Long, second: Long) {
            var linked = CallSiteLinkage.cells[5]
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(5, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", boolLongsToVoidType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(5, null, error)
                }
            }

            try {
                (linked.get() as CallSite).target.invokeExact(flag, first, second)
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * Void.TYPE is the primitive void class, used here as the return type of the linked site.
         */
        private fun boolLongsToVoidType(): MethodType = MethodType.methodType(
                Void.TYPE,
                arrayOf(java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE))

        /**
         * Cell 6: a second (long, long) -> int site, linked independently of cell 0.
         */
        private fun compareLongsB(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells[6]
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(6, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", longsToIntType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(6, null, error)
                }
            }

            try {
                return (linked.get() as CallSite).target.invokeExact(first, second) as Int
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * Cell 7: another (Object, long, long) -> IllegalStateException site with its own cached
         * link.
         */
        private fun newErrorC(value: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells[7]
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(7, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", objectLongsToErrorType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(7, null, error)
                }
            }

            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as IllegalStateException
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * Cell 8: one more exception-building site with the same signature, linked on its own
         * first call.
         */
        private fun newErrorD(value: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells[8]
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(8, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", objectLongsToErrorType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(8, null, error)
                }
            }

            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as IllegalStateException
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * Cell 9: the last of the sites in this companion that are linked under the name c.
         */
        private fun newErrorE(value: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells[9]
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(9, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", objectLongsToErrorType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(9, null, error)
                }
            }

            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as IllegalStateException
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }




        // Each helper links its call site once, caching it (or the linkage error) in its cell, then invokes the target
        private fun `siteCall9`(subject: Any, first: Long, second: Long): IllegalStateException {
            // cells.get(10) is plain array indexing. Cell 10 holds this helper's linked site, or
            // its LinkageError, once the first call has run.
            var linked = CallSiteLinkage.cells.get(10)
            if (linked == null) {
                try {
                        // handle0 and type3 forward to lookupHandle and objectLongsToErrorType, so
                        // this site shares the bootstrap handle cached in cell 1.
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(10, site, null)
                }
                catch (error: LinkageError) {
                    // Once an error is stored here, later calls fail at the CallSite cast instead
                    // of trying to link again.
                    linked = CallSiteLinkage.keep(10, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                // The three arguments are passed through unchanged; the result is the exception
                // built by the target.
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                // Checked throwables from the target become AssertionError through pass; unchecked
                // ones propagate as they are.
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 11: links an (Object, long, long) -> IllegalStateException site the same way
         * siteCall9 does, and keeps it in its own cell.
         */
        private fun `siteCall10`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(11)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(11, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(11, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 12: exception-building site, linked on first use through handle0 with type3.
         */
        private fun `siteCall11`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(12)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(12, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(12, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 13: an int-returning site. type1 gives it the (long, long) -> int signature, and
         * the Int cast below has to match that signature.
         */
        private fun `siteCall12`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(13)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(13, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(13, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 14: exception-building site with the three-argument signature.
         */
        private fun `siteCall13`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(14)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(14, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(14, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 15: same linking and invocation as the other type3 helpers, in its own cell.
         */
        private fun `siteCall14`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(15)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(15, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(15, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 16: exception-building site, linked once, after which its stored target or error is
         * reused.
         */
        private fun `siteCall15`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(16)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(16, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(16, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 17: (long, long) -> int site linked with type1.
         */
        private fun `siteCall16`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(17)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(17, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(17, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 18: exception-building site; a LinkageError on first use is cached here.
         */
        private fun `siteCall17`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(18)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(18, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(18, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 19: exception-building site with the (Object, long, long) arguments.
         */
        private fun `siteCall18`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(19)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(19, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(19, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 20: int-returning site; both arguments are primitive longs, as type1 requires.
         */
        private fun `siteCall19`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(20)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(20, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(20, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 21: exception-building site linked through the shared bootstrap handle.
         */
        private fun `siteCall20`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(21)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(21, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(21, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 22: exception-building site, independent of its neighbours.
         */
        private fun `siteCall21`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(22)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(22, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(22, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 23: exception-building site; its result is returned without being thrown.
         */
        private fun `siteCall22`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(23)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(23, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(23, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 24: exception-building site with the type3 signature.
         */
        private fun `siteCall23`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(24)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(24, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(24, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 25: exception-building site, linked on first call.
         */
        private fun `siteCall24`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(25)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(25, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(25, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 26: (long, long) -> int site linked with type1.
         */
        private fun `siteCall25`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(26)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(26, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(26, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 27: exception-building site with its own cached link.
         */
        private fun `siteCall26`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(27)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(27, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(27, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 28: exception-building site; failures from the target pass through pass.
         */
        private fun `siteCall27`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(28)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(28, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(28, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 29: exception-building site with the three-argument signature.
         */
        private fun `siteCall28`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(29)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(29, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(29, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 30: exception-building site linked through handle0.
         */
        private fun `siteCall29`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(30)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(30, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(30, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 31: the last int-returning site of this companion.
         */
        private fun `siteCall30`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(31)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(31, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(31, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 32: exception-building site with the type3 signature.
         */
        private fun `siteCall31`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(32)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(32, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(32, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 33: exception-building site, linked on first use.
         */
        private fun `siteCall32`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(33)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(33, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(33, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 34: exception-building site with its own cell.
         */
        private fun `siteCall33`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(34)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(34, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(34, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 35: exception-building site; a LinkageError is cached in place of the site.
         */
        private fun `siteCall34`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(35)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(35, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(35, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 36: exception-building site with the (Object, long, long) arguments.
         */
        private fun `siteCall35`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(36)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(36, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(36, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 37: exception-building site linked through the shared bootstrap handle.
         */
        private fun `siteCall36`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(37)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(37, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(37, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 38: the highest cell this companion uses; its call sites occupy cells 0 to 38.
         */
        private fun `siteCall37`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(38)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(38, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(38, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }


        // The call sites above name the bootstrap handle and their types under these names.
        private fun `handle0`() = lookupHandle()
        /**
         * Alias for the (long, long) -> int type, used by the int-returning siteCall helpers.
         */
        private fun type1() = longsToIntType()
        /**
         * Alias for the (Object, long, long) -> IllegalStateException type, used by the
         * exception-building siteCall helpers.
         */
        private fun type3() = objectLongsToErrorType()
    }

    /**
     * Read-only view derived in init from the configuration list and the active id. Its value is
     * null while either input is null, and it is recomputed whenever either input changes.
     */
    val selectedConfigurationView: IPropertyView<ConfigurationView?>

    /**
     * OS and runtime of the tracked run configuration, as supplied by the cache service, or null
     * while no configuration is tracked. It is public and writable, so a set from outside also
     * refreshes the list and the active id.
     */
    val runConfigurationOsAndRuntime: IProperty<OsAndRuntime?> = Property(null)
    /**
     * Run configuration being tracked. Within this file it is written only by
     * MyRunManagerListener, and read by the init handlers and ProtocolListener.
     */
    private val currentRunConfiguration = Property<RunnerAndConfigurationSettings?>(null)

    /**
     * All profiling configurations the host reports for the current OS/runtime, or null when the
     * runtime is unknown. An empty list is not the same as null, but both give a null selection.
     */
    private val activeRuntimeConfigurationsNullable = Property<List<ConfigurationView>?>(null)
    /**
     * Id of the host's active configuration for the current OS/runtime, or null when the runtime
     * is unknown.
     */
    private val activeOsAndRuntimeProfileConfiguration = Property<ConfigurationId?>(null)

    /**
     * Wires the chain: tracked settings to OS/runtime, then OS/runtime plus the host maps to the
     * list and active id, then those two to selectedConfigurationView.
     */
    init {
        // The cache service is fetched once and captured by the handlers below.
        val runConfigurationToOsAndRuntimeCache = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)

        // Refresh the OS/runtime when the cached entry of the current run configuration changes
        runConfigurationToOsAndRuntimeCache.updates.advise(serviceLifetime) { event ->
            if (event.key == currentRunConfiguration.value?.configuration)
                // A cache update for the tracked RunConfiguration replaces the OS/runtime
                // directly. Updates for any other configuration are ignored, so they never disturb
                // the current selection.
                runConfigurationOsAndRuntime.set(event.newValueOpt)
        }

        // A new tracked settings object recomputes the OS/runtime from the cache. Null settings
        // set it to null, which then clears the list and the active id.
        currentRunConfiguration.advise(serviceLifetime) { settings ->
            runConfigurationOsAndRuntime.set(settings?.let { config -> runConfigurationToOsAndRuntimeCache.getOsAndRuntime(config) })
        }

        // The lists and the active configuration follow the OS/runtime and the host's maps
        val host = project.solution.dotProfilingConfigurationsHost
        // Every OS/runtime change refreshes the list first and the active id second, so
        // selectedConfigurationView can recompute twice: first with the new list and the old id,
        // then with both new.
        runConfigurationOsAndRuntime.advise(serviceLifetime) {
            updateConfigurationsNullable(host)
            updateActiveRuntimeProfileConfiguration(host)
        }
        // Any change to the host's configuration map rebuilds the list for the current runtime,
        // even when the changed entry belongs to another runtime.
        host.configurations.change.advise(serviceLifetime) { updateConfigurationsNullable(host) }
        // Changes to the host's active-configuration map re-read the active id for the current
        // runtime.
        host.activeConfigurations.change.advise(serviceLifetime) { updateActiveRuntimeProfileConfiguration(host) }

        // If there is no list or no id, the result is null. Otherwise it is the entry with the
        // matching id, or the first entry if none matches, or null for an empty list. Example:
        // with [A(id 1), B(id 2)], id 2 gives B, id 7 gives A, and an empty list gives null.
        selectedConfigurationView = activeRuntimeConfigurationsNullable.compose(activeOsAndRuntimeProfileConfiguration) { list, id ->
            when {
                list == null -> null
                id == null -> null
                else -> list.find { it.id == id } ?: list.firstOrNull()
            }
        }
    }

    /**
     * Starts profiling the IDE's selected run configuration with the given executor type and the
     * profiling configuration chosen in selectedConfigurationView.
     */
    fun runProfiling(dataContext: DataContext, profilingType: ExecutorType?) {
        // Without a selected run configuration there is nothing to profile, so the call returns
        // and does nothing.
        val settings = RunManager.getInstance(project).selectedConfiguration ?: return
        // A null executor type is also a silent no-op.
        val type = profilingType ?: return
        // A missing profiling configuration is handled differently: error throws
        // IllegalStateException, so callers should check selectedConfigurationView first.
        val configuration = selectedConfigurationView.value ?: error("")

        // The IDE's current selection is read here, while the view is based on
        // currentRunConfiguration, which the listener updates in a launched coroutine. The two can
        // therefore differ until that coroutine runs.
        settings.runProfiling(dataContext, type, settings.createDotProfilerData(project, configuration))
    }

    /**
     * Stores the host's active configuration id for the current OS/runtime, or null when the
     * runtime is unknown.
     */
    private fun updateActiveRuntimeProfileConfiguration(host: DotProfilingConfigurationsHost) {
        val runtime = runConfigurationOsAndRuntime.value
        if (runtime == null) {
            activeOsAndRuntimeProfileConfiguration.value = null
        } else {
            // getActiveConfiguration is an extension on the host model; its result feeds the id
            // side of selectedConfigurationView.
            activeOsAndRuntimeProfileConfiguration.value = host.getActiveConfiguration(runtime)
        }
    }

    /**
     * Same pattern for the list: a null runtime clears it, and otherwise the host's configurations
     * for that runtime replace it.
     */
    private fun updateConfigurationsNullable(host: DotProfilingConfigurationsHost) {
        val runtime = runConfigurationOsAndRuntime.value
        if (runtime == null) {
            activeRuntimeConfigurationsNullable.value = null
        } else {
            activeRuntimeConfigurationsNullable.value = host.getAllConfigurations(runtime)
        }
    }


    /**
     * Handles a map event like the cache subscription in init, except that a missing new value
     * becomes OsAndRuntime.notSupported instead of null, so the runtime stays non-null.
     */
    private fun onCurrentConfigurationMapChanged(event: IViewableMap.Event<*, *>) {
        if (event.key == currentRunConfiguration.value?.configuration)
            // newValueOpt is untyped here and is cast to OsAndRuntime?, so a value of any other
            // type throws ClassCastException.
            runConfigurationOsAndRuntime.set(event.newValueOpt as OsAndRuntime? ?: OsAndRuntime.notSupported)
    }

    /**
     * Looks up the OS/runtime for settings with the cache service's get and stores it.
     * notSupported is used when settings, its configuration or the cached value is null.
     */
    private fun updateRuntimeForSettings(settings: RunnerAndConfigurationSettings?, runConfigurationToOsAndRuntimeCacheService: RunConfigurationToOsAndRuntimeCacheService) {
        val runConfiguration = settings?.configuration
        // let skips the lookup entirely when there is no run configuration.
        val osAndRuntime = runConfiguration?.let { runConfigurationToOsAndRuntimeCacheService.get(it) }
        runConfigurationOsAndRuntime.set(osAndRuntime ?: OsAndRuntime.notSupported)
    }

    /**
     * Chooses a ConfigurationView for the active id, like the compose rule in init, but it falls
     * back to the first available entry before the first entry. When its choice differs from the
     * active id, it schedules a host update.
     */
    private fun findActiveConfigurationView(configurationListForRuntime: List<ConfigurationView>?, activeConfigurationId: ConfigurationId?): ConfigurationView? {
        var currentConfiguration: ConfigurationView? = null

        // A null id, a null list or an empty list leaves the result null.
        if (activeConfigurationId != null && configurationListForRuntime != null && configurationListForRuntime.isNotEmpty()) {
            // An exact id match takes precedence over both fallbacks.
            currentConfiguration = configurationListForRuntime.find { it.id == activeConfigurationId }

            // Fall back to the first available configuration, or to the first one at all
            if (currentConfiguration == null)
                // first() cannot throw here, because the list was checked to be non-empty above.
                currentConfiguration = configurationListForRuntime.find { it.isAvailable } ?: configurationListForRuntime.first()
        }

        // A null id with no choice compares equal, so nothing is scheduled. An id with no list or
        // an empty list compares unequal and schedules a call, and so does any fallback choice.
        // Example: active id 5 with [A(id 1, unavailable), B(id 2, available)] picks B and
        // schedules.
        if (currentConfiguration?.id != activeConfigurationId) {
            // invokeLater defers the host call to the Swing event thread, so it runs after this
            // method has returned.
            SwingUtilities.invokeLater {
                // The host is passed activeConfigurationId, the id this method received, together
                // with the project.
                project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, activeConfigurationId)
            }
        }

        // The result is null when no id was given or no configurations exist for the runtime.
        return currentConfiguration
    }

    /**
     * Called when the DotProfilingConfigurationsHost extension is created for a solution; from
     * then on it keeps the host's runConfiguration in step with the tracked settings.
     */
    class ProtocolListener : SolutionExtListener<DotProfilingConfigurationsHost> {
        override fun extensionCreated(lifetime: Lifetime, project: Project, model: DotProfilingConfigurationsHost) {
            // If the project has no manager instance there is nothing to mirror, so the callback
            // returns.
            val manager = tryGetInstance(project) ?: return
            // CanonicalConfiguration.createInstance is given the project's lifetime, while the
            // binding itself uses the extension lifetime.
            val baseLifetime = project.lifetime
            // view gives each value its own lifetime lt, which ends when currentRunConfiguration
            // changes or the extension lifetime ends. Each value set on the model is therefore
            // scoped to the settings it was built from.
            manager.currentRunConfiguration.view(lifetime) { lt, configuration ->
                model.runConfiguration.set(lt, CanonicalConfiguration.createInstance(project, baseLifetime, configuration))
            }
        }


        /**
         * Static data of ProtocolListener: a five-slot string table that init fills once.
         */
        companion object {
            /**
             * Receives the decoded chunk strings when init finishes.
             */
            private val encodedStrings: Array<String?>
            /**
             * A second five-slot array, allocated empty at the end of init.
             */
            private val decodedStrings: Array<String?>

            // Splits two packed sources into length-prefixed chunks and XOR-decodes each chunk into the table
            init {
                // Each decoded chunk is stored at index count, so at most five chunks fit.
                val table = arrayOfNulls<String>(5)
                // Number of chunks stored so far, which is also the next free slot.
                var count = 0
                // Text currently being split into chunks; it is replaced when the first source
                // runs out.
                var source = ""
                // Length of the current source, compared with position to detect the end.
                var sourceLength = "".length
                // Length of the next chunk. Later lengths are read from the character just before
                // each chunk.
                var chunkLength = 8
                // Starts at -1 because each pass increments position before it takes the chunk.
                var position = -1
                // Each outer pass decodes one chunk; the loop ends only through break@outer, once
                // the second source is used up.
                outer@ while (true) {
                    // XOR key for chunks of the first source; chunks from the second source use
                    // 74.
                    var key = 69
                    // Moves past the length character, or from -1 to 0 on the first pass, so the
                    // chunk starts right after it.
                    position++
                    var chunk = source.substring(position, position + chunkLength)
                    // -1 marks chunks of the first source; the value becomes 0 once decoding moves
                    // to the second source.
                    var mode = -1
                    while (true) {
                        // The mode of the chunk being decoded is captured here, because mode is
                        // reassigned before the next chunk.
                        val currentMode = mode
                        val chars = chunk.toCharArray()
                        val charCount = chars.size
                        var index = 0
                        // The key is captured for the whole chunk, because key may change while
                        // the next chunk is being prepared.
                        val chunkKey = key
                        // For chunks longer than one character the end test runs first; otherwise
                        // one character is decoded before the first test.
                        var checkDone = charCount > 1
                        // Alternates between an end test and decoding a single character until
                        // index reaches the chunk length.
                        decode@ while (true) {
                            if (checkDone) {
                                // Once every character is decoded, the chunk becomes an interned
                                // string.
                                if (charCount <= index) {
                                    val value = String(chars).intern()
                                    when (currentMode) {
                                        // Second-source chunk: store it, move past it, stop when
                                        // the source is used up, and otherwise read the next
                                        // length from the character at the new position.
                                        0 -> {
                                            table[count++] = value
                                            position += chunkLength
                                            if (position >= sourceLength) {
                                                break@outer
                                            }
                                            chunkLength = source[position].code
                                        }
                                        else -> {
                                            // First-source chunk: store it and move past it. If
                                            // characters remain, read the next length and begin a
                                            // new outer pass.
                                            table[count++] = value
                                            position += chunkLength
                                            if (position < sourceLength) {
                                                chunkLength = source[position].code
                                                continue@outer
                                            }
                                            // First source used up: switch to the second source,
                                            // with a fixed first chunk length of 2 and the
                                            // position reset so the increment below lands on 0.
                                            source = ""
                                            sourceLength = "".length
                                            chunkLength = 2
                                            position = -1
                                        }
                                    }
                                    // From here on, chunks of the second source are decoded with
                                    // key 74.
                                    key = 74
                                    position++
                                    chunk = source.substring(position, position + chunkLength)
                                    mode = 0
                                    break@decode
                                }
                                // Not at the end yet: decode one more character and test again.
                                checkDone = false
                                continue@decode
                            }
                            var charIndex = index
                            while (true) {
                                // The mask cycles through seven constants by character index, so
                                // characters 0 and 7 share a mask. Example: index 9 gives 9 % 7 =
                                // 2 and mask 119; with key 69 the character is XORed with 69 xor
                                // 119 = 50.
                                val mask = when (index % 7) {
                                    0 -> 6
                                    1 -> 82
                                    2 -> 119
                                    3 -> 108
                                    4 -> 88
                                    5 -> 22
                                    else -> 75
                                }
                                // Each character is XORed with the chunk key combined with its
                                // index mask.
                                chars[charIndex] = (chars[charIndex].code xor (chunkKey xor mask)).toChar()
                                index++
                                if (chunkKey != 0) {
                                    checkDone = true
                                    break
                                }
                                charIndex = chunkKey
                            }
                        }
                    }
                }
                // The filled table becomes encodedStrings after both sources have been consumed.
                encodedStrings = table
                decodedStrings = arrayOfNulls(5)
            }
        }
    }

    /**
     * RunManager callbacks that keep the manager's tracked run configuration in step with the IDE,
     * scheduling each update on the project's protocol scheduler.
     */
    class MyRunManagerListener(val project: Project) : RunManagerListener {
        /**
         * Handles an edited run configuration by re-pushing its settings to the manager.
         */
        override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
            // Events for the default project are ignored.
            if (project.isDefault)
                return
            (project as UserDataHolder).lifetime.launch(project.protocol.scheduler) {
                // clear first so that the new value is always propagated
                tryGetInstance(project)?.let {
                    // Handlers therefore run twice: once with null, which clears the OS/runtime,
                    // list and active id, and then with settings, which recomputes all of them.
                    it.currentRunConfiguration.set(null)
                    it.currentRunConfiguration.set(settings)
                }
            }
        }

        /**
         * A change of selection replaces the tracked settings; a null selection clears the whole
         * chain.
         */
        override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
            if (project.isDefault) return
            // The update runs in a coroutine bound to the project lifetime, so it is dropped if
            // the project lifetime ends first.
            project.lifetime.launch(project.protocol.scheduler) {
                ProfilingConfigurationsManager.tryGetInstance(project)?.let { it.currentRunConfiguration.set(settings) }
            }
        }

        /**
         * After the run manager loads its state, its current selection becomes the tracked
         * configuration, on the first load and on every later one.
         */
        override fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) {
            if (project.isDefault) return
            project.lifetime.launch(project.protocol.scheduler) {
                // runManager.selectedConfiguration is read inside the coroutine, so it reflects
                // the selection at the time the coroutine runs.
                ProfilingConfigurationsManager.tryGetInstance(project)?.let { it.currentRunConfiguration.set(runManager.selectedConfiguration) }
            }
        }

        /**
         * Only prints the current thread and the configuration name to standard output; the
         * manager is not updated.
         */
        override fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {
            println("${Thread.currentThread()} runConfigurationAdded:: ${settings.configuration.name}")
        }

        /**
         * This two-argument overload only prints; the manager is updated through the one-argument
         * overload above.
         */
        override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {
            println("${Thread.currentThread()} runConfigurationChanged:: ${settings.configuration.name}, $existingId")
        }

        /**
         * Removal only prints. The tracked configuration is not cleared here, but a later
         * selection event replaces it.
         */
        override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {
            println("${Thread.currentThread()} runConfigurationRemoved:: ${settings.configuration.name}")
        }

    /**
     * Static helpers of MyRunManagerListener: a second string decoder and call sites cached in
     * cells 58 to 66 of CallSiteLinkage.
     */
    companion object {
      /**
       * Eight encoded strings, addressed by the slot that decodeString computes.
       */
      private val encodedStrings = arrayOf<String>(
        "\u0461\u2EB2\u5FE8\u6A0F",
        "\u114C\u295F\u4F1B\u6DA0\u183D\u7CA2\u4840\u1654\u30E6\uF4C7\u63A4\u2E24\u8479\u59AB\uB8A3\u76A4\u0F6B\u1D44\u5007\u3C7E\u5601\u539C\uF143\uEBE1\u597C\u4465\u4CAA\uC2E8\u118B\uB595\u5AAD\u3552\u6CAD\u98AF\u70DB\u7B2E\uBEDD\u59FB\u06B4\u46DD\uC321\uFBCF\u159D\u1BDE\u2500\u29CF\u1771\u7EDB\u09BE\u6C63\uCC92\u0B47\u6253\u5751\uCCFE\u181D\u5BBE\u4F28\u0CB3\u17A8\u77D5\uA600\u4621\uF1DA\u3D9D\u5BF1\u8DA2\u5DB4\u0654\u0A8E\u044A\u08A9\u21F5\u2D09\u5C5F\u48CE\uC474\uD76E\u73A4\u0D56\u4B52\uCD05\u2471\uCB04\u2928\u23CC\u38F4\u0294\u2E59\u2CBC\uAD01\uBA60\u194B\u09C8\u6978\uA40A\uF9B5\uA258\u665D\u36DC\u0EC0\u3C81\u480E\u6B7D\u6554\uF375\uE568\u83CD\u5FBE\u5E4F\uA4D9\u6DFF\u12D1\u5C1C\uBBEB\u6473\u6DA4\u6A01\u86CC\u3125\uF0B1\uB58F\u8357\uEE48\u7EA4\uA16C\uEEB4\u7976\u8373\uB2AD\uFC17\uC25B\uCBF0\u9B76\u0207\u5814\uB162\u15FB\u11AA\u0423\uFD0D\u89D5\u14C5\u0B1B\u1C03\uBEE7\u5FBF\uE1BB\u435C\u4ADC\u0E36\uBF53\u6300\u5B6B\uFEF1\u48DE\uF2D9\uDA81\uE27D\u260E\uB2A0\uC13C\uDBB8\u238A\u6E68\u5A73\u0FB6\uD4EE\uE069\uDF9C\uC0A6\u2FFC\uB94D\uB7FB\u151A\uB87B\u7472\u93B0\uAA41\uE8C9\u9DBF\u124C\u47A7\uBCA8\u5E4E\u0371\u6211\u510F\u9508\uD237\u93BB\u31DC\u1A12\uCF1D\uC6E4\u2D6D\u31B0\u567E\u92DD\u0EDB\uA349\uDCAF\u8446\u7F4A\uC587\uEA27\uB964\uC89B\u2F7A\uFBB6\u5D7B\uB5C3\u0E39\uA7D7\uF859\u10C7\u0D97\uD8C4\u081F\uE2C5\u2EC5\u122D\u6416\uC4CD\uD011\u0A33\uBAC6\u043D\u1F5E\u03ED\u2B82\u1BD4\u2C14\u5598\u0557\u09F9\u26AA\uB9C2\u781D\u008A\u5A6F\u1E07\u8EE4\u499C\uB705\u1386\uA0F6\u64AF\u80BC\u02FD\u1692\u6E36\uF29D\uFC04\u3174\u342B\u19B4\uBDF9\u0FF8\u52BE\u17D0\u6345\uC817\u1A35\u8FE0\u6B10\u0E08\u1364\uD891\u5C87\u6456\u55B7\u2BFF\u4870\u7E08\u600F\u684A\u59AA\u1CA2\uD52E\u2010\uACE9\u09B2\u3302\u0EE8\u0C28\u6D76\uFDCC\u663B\u8EDF\u5695\u4CD6\u29E3\uD5A7\u0CAD\u0170\u7762\u68BF\u030A\u040E\u52B3\uECA0\u4B5D\u8647\u57C1\u117B\u03F5\uEA95\uA2DB\u07A4\u0624\u626E\u02FF\u1402\uA72C\u510A\u3C84\u6639\u3C0C\u6B71\u77E4\u024D\uE51F\u52C7\u2E9F\u7388\u44DB\u1524\u2411\u0FC0\u7925\u270D\u25A6\u0343\u3847\u1FB8\u4608\u78F8\u594B\uC5ED\u06BA\u2626\u330D\u8FCB\u3B37\u0786\u4C7B\u6437\u2251\u0D52\u1D90\u5DB3\u65CF\u3A50\u063A\uA767\uD939\u1403\u4C18\u71EE\u5C35\u1BBD\u1806\u3F52\u1E26\u13C6\u73A4\u59CD\u70AA\u1831\u2FC8\u5DD6\uBEE3\u2824\u493E\u7BB5\u1071\u03CD\u2A8D\u2042\u386B",
        "\u4FE7\u73C5\u6F67\u0915\u57A3\u0BF9\u7EB3\u71C8\u5D66",
        "\u67E4\u13D8\u771D\u6521\u475F\u083D",
        "\u36B5\u510B\u0E54\u35EA\u3941\u30AA\u31C5\u07E0\u43E9\u7AA1\u2BC1\u06C9\u27B8\uCEF4\uC7B1\u6098\u56D4\u0171\uB489\u52D0\u5C3F",
        "\uEEA1\uC044\u07A6\u0C85\u4B8B\u41B5\u4D84\uF873\uD3CC\u0465\u08C8\u6BFB\u0CDC\u4451",
        "\u48A5\u3F1E\u535B\u708F\u2F3A\uE454\u490C\u6A3D\u2ED9\u48FD\u75EF\u330D\uBB8B\u3160\u8DB5\uBEDE\u2A6A\u4BAC\u3C4B\u4D33\uADD1\u6212\u1A95\u15E9\u2BEB\u3218\u7464\u37F3\u4ABB\uB6F2\u2D2C\uF3BB\u53A2\u07CB\u2BD7\u55C9\u82ED\u7166\u0A5F\u3BDB\u5EC7\u667A\u5F1F\u093D\u4155\u1640\u4EE1\u4EF4\u50A7\u4B23\u5D57\u252C\uE71C\u013A\u2135\u0E94\u11F5\uCE41\uACD2\uECE4\uDE7B\u5243\u7954\u22F3\u060E\u598D\u17A2\u59DA\u70D0\u4443\u372D\uBBA0\u4159\u403A\u108C\u33C4\u0182\u4047\u4912\u1D4D\u1A79\uD7E9\u6CA6\uFB69\uB7E3\u2F4B\u546E\uC457\uDC65\uE6BC\u523A\u7E23\u696A\u2A97\u0E63\u58E5\u339B\u5C3A\u2936\u105D\u23BC\u0EC7\u5452\u481D\u842F\u28E3\u4FE1\u11E8\u1422\u63C6\u71AD\u10D0\u22B0\uABE2\u46C7\u05D2\u695A\u5104\u3D07\u4D87\u2731\u2244\u190E\u5014\u6A0A\u3609\u723A\u394C\u2806\uA615\uB6AD\u6BFA\u2D33\u6DE1\u4791\u4F6C\u791E\u18F2\u544E\u5FB5\u3D36\u6655\uE4CC\u5959\u56BF\u652E\u0535\u3E3D\u651A\u23B2\u322B\u3139\u1508\u55DF\u34DD\u1DDB\uDD1A\uD936\uA48A\u31C7\u29BB\u5B71\u6AE3\u104D\u71E3\u2079\u6FB0\u3067\u1F5C\u6CD8\u2742\u4A32\u1780\u0F84\u1D55\u5985\u334D\u508F\u0215\u1B7E\u3532\u66A3\u482F\u4D90\uA5A8\uBC16\u319C\u0666\uC369\u5585\u1807\u77C9\u4FD4\u4CFC\u5291\u52CB\u093A\u6613\u2168\u190B\uFE1C\uEA7A\u2488\u139A\uCD00\uE3D6\u0751\u08EE\uAA9E\uB7A0\u3363\u0111\uAF38\uE6AA\u6AA3\u3106\uAD1A\u67BF\u4460\u5100\uA840\u6650\u23A5\u0B52\u0BE6\u4388\u7A49\u76DF\u22E2\u472D\u0173\u25F1\u5870\u0542\u6004\u6846\u5A51\u1EC9\u68AF\u30AE\u64BA\u4505\uA505\uA238\uDB3A\u3B5F\uBDA6\uBAEF\u415E\u2E3B\u7D32\u33DA\uCF6D\u13EB\uC667\uC2FB\u7343\u7A6A\u72AA\u7BBB\u341F\u4B1A\u0522\u289B\u52E9\u220C\u39FE\u4C19\u041C\u4D6C\u682D\u070E\uA68C\u51CB\u3852\u231B\u1C68\uE7FC\uD9BE\u6512\u375C\u3573\u34CB\u17D2\u29FA\u4F7C\u0DDC"
      )
      /**
       * Cache of decoded strings indexed by slot; slots that have not been requested stay null.
       */
      private val decodedStrings = arrayOfNulls<String>(18214)
      // Decodes the encoded string selected by the seeds once and caches the interned result.
      private fun decodeString(seedA: Int, seedB: Int, seedC: Int): String {
        // The slot is seedA xor seedC xor -20541, masked to 16 bits, so the negative constant
        // still gives 0..65535. Example: if seedA xor seedC is 0, then -20541 and 65535 gives
        // 44995.
        val slot = ((seedA xor seedC) xor -20541) and 65535
        // Decoding runs once per slot; later calls return the cached string.
        if (decodedStrings[slot] == null) {
          val chars = encodedStrings[slot].toCharArray()
          // The low byte of the first character picks an offset from a fixed table that lists 0 to
          // 254, with the else branch covering 255. The string must not be empty, because chars[0]
          // is read unconditionally.
          val offset = when (chars[0].code and 255) {
            0 -> 80
            1 -> 12
            2 -> 73
            3 -> 99
            4 -> 113
            5 -> 150
            6 -> 33
            7 -> 30
            8 -> 134
            9 -> 169
            10 -> 250
            11 -> 189
            12 -> 115
            13 -> 98
            14 -> 123
            15 -> 66
            16 -> 173
            17 -> 128
            18 -> 180
            19 -> 184
            20 -> 139
            21 -> 105
            22 -> 207
            23 -> 72
            24 -> 35
            25 -> 130
            26 -> 65
            27 -> 125
            28 -> 74
            29 -> 118
            30 -> 191
            31 -> 58
            32 -> 231
            33 -> 198
            34 -> 164
            35 -> 246
            36 -> 0
            37 -> 19
            38 -> 234
            39 -> 216
            40 -> 85
            41 -> 225
            42 -> 104
            43 -> 124
            44 -> 255
            45 -> 91
            46 -> 200
            47 -> 47
            48 -> 117
            49 -> 199
            50 -> 60
            51 -> 159
            52 -> 1
            53 -> 2
            54 -> 221
            55 -> 168
            56 -> 176
            57 -> 25
            58 -> 121
            59 -> 15
            60 -> 11
            61 -> 103
            62 -> 241
            63 -> 247
            64 -> 215
            65 -> 45
            66 -> 203
            67 -> 160
            68 -> 48
            69 -> 186
            70 -> 245
            71 -> 27
            72 -> 77
            73 -> 95
            74 -> 166
            75 -> 37
            76 -> 243
            77 -> 57
            78 -> 64
            79 -> 107
            80 -> 86
            81 -> 163
            82 -> 138
            83 -> 174
            84 -> 146
            85 -> 145
            86 -> 226
            87 -> 161
            88 -> 219
            89 -> 141
            90 -> 212
            91 -> 70
            92 -> 71
            93 -> 252
            94 -> 63
            95 -> 157
            96 -> 206
            97 -> 46
            98 -> 111
            99 -> 93
            100 -> 116
            101 -> 170
            102 -> 249
            103 -> 232
            104 -> 61
            105 -> 153
            106 -> 79
            107 -> 38
            108 -> 76
            109 -> 44
            110 -> 97
            111 -> 112
            112 -> 209
            113 -> 140
            114 -> 143
            115 -> 18
            116 -> 195
            117 -> 34
            118 -> 233
            119 -> 211
            120 -> 136
            121 -> 126
            122 -> 8
            123 -> 238
            124 -> 39
            125 -> 144
            126 -> 237
            127 -> 20
            128 -> 151
            129 -> 101
            130 -> 129
            131 -> 16
            132 -> 137
            133 -> 13
            134 -> 100
            135 -> 54
            136 -> 83
            137 -> 148
            138 -> 158
            139 -> 214
            140 -> 229
            141 -> 88
            142 -> 23
            143 -> 133
            144 -> 55
            145 -> 183
            146 -> 106
            147 -> 127
            148 -> 185
            149 -> 52
            150 -> 253
            151 -> 26
            152 -> 204
            153 -> 228
            154 -> 62
            155 -> 87
            156 -> 142
            157 -> 218
            158 -> 222
            159 -> 177
            160 -> 239
            161 -> 3
            162 -> 67
            163 -> 197
            164 -> 51
            165 -> 155
            166 -> 53
            167 -> 42
            168 -> 202
            169 -> 49
            170 -> 22
            171 -> 4
            172 -> 179
            173 -> 217
            174 -> 5
            175 -> 69
            176 -> 135
            177 -> 187
            178 -> 193
            179 -> 21
            180 -> 59
            181 -> 6
            182 -> 56
            183 -> 108
            184 -> 114
            185 -> 41
            186 -> 119
            187 -> 242
            188 -> 29
            189 -> 220
            190 -> 154
            191 -> 75
            192 -> 194
            193 -> 32
            194 -> 196
            195 -> 89
            196 -> 36
            197 -> 248
            198 -> 254
            199 -> 90
            200 -> 109
            201 -> 190
            202 -> 205
            203 -> 92
            204 -> 244
            205 -> 156
            206 -> 162
            207 -> 96
            208 -> 40
            209 -> 213
            210 -> 181
            211 -> 240
            212 -> 14
            213 -> 251
            214 -> 131
            215 -> 208
            216 -> 28
            217 -> 227
            218 -> 182
            219 -> 102
            220 -> 188
            221 -> 120
            222 -> 147
            223 -> 224
            224 -> 94
            225 -> 68
            226 -> 165
            227 -> 82
            228 -> 230
            229 -> 172
            230 -> 78
            231 -> 9
            232 -> 43
            233 -> 81
            234 -> 149
            235 -> 175
            236 -> 10
            237 -> 201
            238 -> 132
            239 -> 210
            240 -> 235
            241 -> 223
            242 -> 17
            243 -> 171
            244 -> 192
            245 -> 236
            246 -> 167
            247 -> 50
            248 -> 152
            249 -> 31
            250 -> 110
            251 -> 84
            252 -> 24
            253 -> 122
            254 -> 178
            else -> 7
          }
          // Only the low 16 bits of seedB xor seedC are used: the low byte starts the even-index
          // key and the high byte the odd-index key.
          var leftKey = (seedB xor seedC) and 65535
          // Taken before leftKey is reduced to a byte, so rightKey gets bits 8..15.
          var rightKey = leftKey ushr 8
          // The same offset is subtracted from both bytes and the results wrapped into 0..255.
          // Example: with key bits 0x1234 and an offset of 80, leftKey = 52 - 80 = -28, which
          // becomes 228, and rightKey = 18 - 80 = -62, which becomes 194.
          leftKey = (leftKey and 255) - offset
          if (leftKey < 0) leftKey += 256
          rightKey = (rightKey and 255) - offset
          if (rightKey < 0) rightKey += 256
          // Even and odd positions use separate keys, so each key only sees characters of its own
          // parity.
          for (i in chars.indices) {
            if ((i % 2) == 0) {
              // XOR with a key below 256 touches only the low byte of the char.
              chars[i] = (chars[i].code xor leftKey).toChar()
              // The key is rotated right by three bits within a byte and XORed with the decoded
              // character. Rotating right by 3 equals the left rotation by 5 in the outer
              // companion's decoder, so both decoders update their keys identically.
              leftKey = (((leftKey ushr (0 + 3)) or (leftKey shl (8 - 3))) xor chars[i].code) and 255
            } else {
              // Odd-index counterpart: decode with rightKey first, then feed the decoded character
              // back into it.
              chars[i] = (chars[i].code xor rightKey).toChar()
              rightKey = (((rightKey ushr (0 + 3)) or (rightKey shl (8 - 3))) xor chars[i].code) and 255
            }
          }
          // The cast to java.lang.String reaches its intern method; the interned instance is what
          // gets cached in the slot.
          decodedStrings[slot] = (String(chars) as java.lang.String).intern()
        }
        return decodedStrings[slot]!!
      }
      
      /**
       * Cell 58: a (long, long) -> int site named c, linked with the bootstrap handle from
       * findBootstrapHandle on first use.
       */
      private fun callInt53(p0: Long, p1: Long): Int {
        // Cells 58 to 66 belong to this companion and the outer companion uses 0 to 38, so the two
        // never share a linked site.
        var linked = CallSiteLinkage.cells[58]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(58, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", longLongIntType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(58, null, error)
          }
        }
        try {
          // linked!! cannot fail here, because both branches above assign a non-null reference.
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as Int
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      // Resolves the static bootstrap method that links the call sites of this class.
      private fun findBootstrapHandle(): MethodHandle {
        // Cell 59 caches this companion's bootstrap handle separately from cell 1, although both
        // resolve method a of BootstrapHost with the same type.
        var linked = CallSiteLinkage.cells[59]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(59, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", lookupCallSiteType()), null)
          } catch (error: ReflectiveOperationException) {
            // Reflective failures are wrapped by failure in ExceptionInInitializerError before
            // being cached.
            linked = CallSiteLinkage.keep(59, null, CallSiteLinkage.failure(error))
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(59, null, error)
          }
        }
        // A cached Throwable makes this cast throw ClassCastException on each call.
        return linked!!.get() as MethodHandle
      }
      
      /**
       * (Lookup, String, MethodType) -> CallSite, the same type as lookupHandleType in the outer
       * companion.
       */
      private fun lookupCallSiteType(): MethodType {
        return (MethodType.methodType(CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java) as Array<Class<*>>))
      }
      
      /**
       * (long, long) -> int, built from the primitive classes.
       */
      private fun longLongIntType(): MethodType {
        return (MethodType.methodType(Integer.TYPE, arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE) as Array<Class<*>>))
      }
      
      /**
       * Cell 60: an (Object, long, long) -> IllegalStateException site; the nullable first
       * argument is handed to the target as it is.
       */
      private fun callException54(p0: Any?, p1: Long, p2: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells[60]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(60, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", objectLongLongExceptionType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(60, null, error)
          }
        }
        try {
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      /**
       * Type for the exception-building sites in this companion, with both long parameters
       * primitive.
       */
      private fun objectLongLongExceptionType(): MethodType {
        return (MethodType.methodType(IllegalStateException::class.java, arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE) as Array<Class<*>>))
      }
      
      /**
       * Cell 61: same signature as callException54, but linked and cached separately.
       */
      private fun callException55(p0: Any?, p1: Long, p2: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells[61]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(61, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", objectLongLongExceptionType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(61, null, error)
          }
        }
        try {
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      /**
       * Cell 62: the second (long, long) -> int site in this companion.
       */
      private fun callInt56(p0: Long, p1: Long): Int {
        var linked = CallSiteLinkage.cells[62]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(62, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", longLongIntType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(62, null, error)
          }
        }
        try {
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as Int
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      /**
       * Cell 63: an exception-building site; its result is returned without being thrown.
       */
      private fun callException57(p0: Any?, p1: Long, p2: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells[63]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(63, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", objectLongLongExceptionType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(63, null, error)
          }
        }
        try {
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      /**
       * Cell 64: an exception-building site with its own cached link or error.
       */
      private fun callException58(p0: Any?, p1: Long, p2: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells[64]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(64, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", objectLongLongExceptionType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(64, null, error)
          }
        }
        try {
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      /**
       * Cell 65: the third int-returning site in this companion.
       */
      private fun callInt59(p0: Long, p1: Long): Int {
        var linked = CallSiteLinkage.cells[65]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(65, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", longLongIntType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(65, null, error)
          }
        }
        try {
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as Int
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      /**
       * Cell 66: the highest cell used by the helpers in this file.
       */
      private fun callException60(p0: Any?, p1: Long, p2: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells[66]
        if (linked == null) {
          try {
            linked = CallSiteLinkage.keep(66, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", objectLongLongExceptionType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(66, null, error)
          }
        }
        try {
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
    }
    }

 // Lazily links and caches the call sites used by the nested classes, one cell per site id.
 private class CallSiteLinkage {
    companion object {
      /**
       * One slot per site id, 10000 in all, so ids must stay below that. An empty slot means the
       * site has not been linked yet.
       */
      val cells = arrayOfNulls<AtomicReference<Any?>>(10000)

      /**
       * Wraps whichever of value and error is non-null, preferring value, stores it at id and
       * returns it. A later keep for the same id replaces the stored reference.
       */
      fun keep(id: Int, value: Any?, error: Throwable?): AtomicReference<Any?> {
        // Every call in this file passes exactly one non-null argument, so the reference never
        // holds null.
        return AtomicReference(value ?: error).also { cells[id] = it }
      }

      /**
       * Lets unchecked throwables through as they are, so callers can rethrow them without
       * declaring checked exceptions.
       */
      fun pass(thrown: Throwable): Throwable {
        if (thrown is RuntimeException) return thrown
        if (thrown is Error) return thrown
        // Checked throwables become an AssertionError with the message linkage, and the original
        // is not attached as its cause.
        return AssertionError("linkage")
      }

      /**
       * LinkageErrors pass unchanged, and anything else is wrapped in ExceptionInInitializerError,
       * which is itself a LinkageError, so every error stored in the cells is a LinkageError.
       */
      fun failure(error: Throwable): Throwable = if (error is LinkageError) error else ExceptionInInitializerError(error)

      /**
       * Invokes the bootstrap target with lookup, name and type and wraps the returned handle in a
       * ConstantCallSite, whose target cannot be changed afterwards.
       */
      fun site(target: MethodHandle, lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
        // Counts attempts so that one failure is retried. Example: attempt 0 fails, 0 >= 1 is
        // false and attempt becomes 1; if the retry fails too, 1 >= 1 is true and the throwable
        // leaves through pass.
        var attempt = 0
        while (true) {
          try {
            return ConstantCallSite(target.invokeWithArguments(lookup, name, type) as MethodHandle)
          } catch (thrown: Throwable) {
            if (attempt++ >= 1) throw pass(thrown)
          }
        }
      }
    }
  }
}

/**
 * Data class to hold copy of some run configuration settings
 *
 * @property name Configuration execution name
 * @property args Program arguments
 * @property envVars Environment variable values
 * @property workingDir Configuration working directory path
 * @property exeName Executable for .NET Framework projects
 * @property dllName Executable for .NET (Core) projects
 * @property projectName Project name
 * @property projectDir Project directory path
 * @property targetFramework Used only to determine the target framework of .NET Framework project
 * @property configuration Ultimately used as run configuration callback argument
 */
data class RunConfigurationExtraData(val name: String,
                                     val args: List<String>,
                                     val envVars: Map<String, String>,
                                     val workingDir: String,
                                     val exeName: String,
                                     val dllName: String,
                                     val projectName: String,
                                     val projectDir: String,
                                     val targetFramework : TargetFrameworks,
                                     val configuration: String)

/**
 * Every runnable configuration in IDE has an unique instance of ProfilingRunConfiguration created,
 * a copy for .NET Framework target, a copy for .NET (Core) target, even though more configurations
 * can share the same instance of the control from API side, there's 1 to 1 mapping for ID -> RunConfigurationExtraData ->
 * ProfilingRunConfiguration
 */
private data class ProfilingRunConfiguration (val id : UInt, val configurationData:RunConfigurationExtraData)
