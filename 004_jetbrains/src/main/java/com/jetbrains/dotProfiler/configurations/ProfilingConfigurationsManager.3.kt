package com.jetbrains.dotProfiler.configurations

import com.intellij.openapi.components.Service
import com.jetbrains.dotTrace.BootstrapHost
import com.jetbrains.rd.platform.util.idea.LifetimedService

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {
    companion object {
        private val encodedStrings: Array<String>
        private val decodedStrings: Array<String?>

        // Decodes the string at the slot picked by indexKey and mix, caching the result.
        // The first character selects the seed; even and odd characters use separate rolling keys.
        private fun decodeString(indexKey: Int, charKey: Int, mix: Int): String {
            // The index is kept to 16 bits (0..65535) and must fall inside encodedStrings. For
            // example, indexKey 0x6a7e with mix 0 gives slot 1.
            val index = (indexKey xor mix xor 0x6a7f) and 0xFFFF

            // The cache is keyed by index alone. A later call for the same slot gets the first
            // decode, whatever charKey it passes.
            if (decodedStrings[index] == null) {
                // An empty encoded string makes chars[0] throw. The copy is decoded in place, so
                // encodedStrings is left unchanged.
                val chars = encodedStrings[index].toCharArray()

                // Only the low 8 bits of the first char pick the seed, so 0x41 and 0x141 land on
                // the same entry. 0xFF has no entry and falls to else.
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

                // The low byte of charKey xor mix, minus the seed, wraps into 0..255. For example,
                // 0x1234 with seed 0x50 gives 0x34 - 0x50 = -28, which becomes 228.
                var k2 = ((charKey xor mix) and 0xFF) - seed
                if (k2 < 0) k2 += 256

                // This parses as ((charKey xor mix) and 0xFFFF) ushr 8, which is bits 8..15. For
                // example, 0x1234 with seed 0x50 gives 0x12 - 0x50 = -62, which becomes 194.
                var k3 = ((charKey xor mix) and 0xFFFF ushr 8) - seed
                if (k3 < 0) k3 += 256

                // Position 0 is decoded too, even though it already chose the seed. Even positions
                // use k2 and odd positions use k3.
                for (i in chars.indices) {
                    val r = i % 2
                    // Both keys are at most 255, so only the low byte of each char changes. Higher
                    // bits pass through.
                    chars[i] = chars[i].code.xor(if (r == 0) k2 else k3).toChar()
                    if (r == 0) {
                        // chars[i] already holds the decoded value here, so each key is fed by its
                        // own earlier output. Swapping these two steps changes every later char.
                        // Since k2 is at most 255, shl 5 or ushr 3 is an 8-bit rotate; for
                        // example, 0x01 becomes 0x20.
                        k2 = (k2 shl 5 or (k2 ushr 3)) xor chars[i].code
                        // The mask is needed because shl 5 can reach 0x1FE0 and char codes can
                        // exceed 0xFF. Without it the key would leave 0..255.
                        k2 = k2 and 0xFF
                    } else {
                        k3 = (k3 shl 5 or (k3 ushr 3)) xor chars[i].code
                        k3 = k3 and 0xFF
                    }
                }

                // intern() makes equal decoded strings share one instance.
                decodedStrings[index] = String(chars).intern()
            }

            // The slot was either non-null on entry or set just above.
            return decodedStrings[index]!!
        }

        /**
         * Slot 0 of CallSiteLinkage.cells belongs to this method alone. Each slot is tied to one
         * MethodType.
         */
        private fun compareLongsA(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells[0]
            if (linked == null) {
                linked = try {
                    // Every site goes through the handle from lookupHandle, with the name "c" and
                    // this method's type.
                    CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "c", longsToIntType()), null)
                } catch (error: LinkageError) {
                    // Only LinkageError is handed to keep here. Other throwables from linking
                    // propagate.
                    CallSiteLinkage.keep(0, null, error)
                }
            }

            try {
                // invokeExact needs the exact type (long, long)int. Changing the argument types or
                // the Int cast fails at run time with WrongMethodTypeException.
                return (linked.get() as CallSite).target.invokeExact(first, second) as Int
            } catch (e: Throwable) {
                // pass returns the throwable that is then thrown, so every failure from the target
                // leaves through it.
                throw CallSiteLinkage.pass(e)
            }
        }

        // Resolves the bootstrap method once and caches it, or caches the failure.
        private fun lookupHandle(): MethodHandle {
            // Slot 1 holds the bootstrap handle shared by all the other slots.
            var linked = CallSiteLinkage.cells[1]
            if (linked == null) {
                linked = try {
                    // The lookup type matches the standard bootstrap shape of (Lookup, String,
                    // MethodType) returning CallSite.
                    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", lookupHandleType()), null)
                } catch (error: ReflectiveOperationException) {
                    // Reflective failures, such as a missing method or denied access, are wrapped
                    // by failure before being stored. A LinkageError is stored as is.
                    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(1, null, error)
                }
            }
            return linked.get() as MethodHandle
        }

        private fun lookupHandleType() = MethodType.methodType(CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))

        /**
         * Integer.TYPE and Long.TYPE are the primitive int and long classes, not the boxed ones.
         */
        private fun longsToIntType() = MethodType.methodType(Integer.TYPE, arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE))

        /**
         * Slot 2 has type (long, long)boolean.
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
                // The Boolean cast and the Long arguments must match longsToBoolType exactly.
                return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * Boolean::class.javaPrimitiveType is the primitive boolean class.
         */
        private fun longsToBoolType() = MethodType.methodType(Boolean::class.javaPrimitiveType, arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE))

        /**
         * Slot 3 has type (Object, long, long)IllegalStateException.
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
                // value is declared Any, so it goes in as Object. That matches the first parameter
                // without conversion.
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as IllegalStateException
            } catch (e: Throwable) {
                throw CallSiteLinkage.pass(e)
            }
        }

        /**
         * In Kotlin, Long::class.java is already the primitive long class, so both long entries
         * are primitive despite the different spellings.
         */
        private fun objectLongsToErrorType(): MethodType = MethodType.methodType(
            IllegalStateException::class.java,
            arrayOf(Any::class.java, Long::class.java, Long::class.javaPrimitiveType))

        /**
         * This has the same type as newErrorA but its own slot 4, so each method gets a separately
         * linked site.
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
         * Slot 5 has type (boolean, long, long)void, and nothing is returned.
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
         * Void.TYPE is primitive void. A site linked with any other return type would not match
         * invokeExact here.
         */
        private fun boolLongsToVoidType(): MethodType = MethodType.methodType(
                Void.TYPE,
                arrayOf(java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE))

        /**
         * This has the same type as compareLongsA but links its own site in slot 6.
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
         * Slot 7 has the same type as newErrorA and is linked separately.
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
         * Slot 8 has the same type as newErrorA and is linked separately.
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
         * Slot 9 has the same type as newErrorA and is linked separately.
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
    }
}
