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
    /**
     * Both arrays are lateinit, so decodeString throws UninitializedPropertyAccessException if it
     * runs before they are assigned. decodedStrings must be at least as long as encodedStrings.
     */
    private lateinit var encodedStrings: Array<String>
    private lateinit var decodedStrings: Array<String?>

    // Decodes the string at the slot picked by first and key, caching the interned result.
    private fun decodeString(first: Int, second: Int, key: Int): String {
      // The index is masked to 16 bits, so it lies in 0..65535. encodedStrings and decodedStrings
      // must both cover every index produced, or the lookup throws.
      val index = ((first xor key xor 0x641B) and 0xFFFF)
      val cached = decodedStrings[index]
      if (cached == null) {
        val encoded = encodedStrings[index]
        val chars = encoded.toCharArray()
        // The seed is picked from the low byte of the first char while it is still encoded. The
        // position-0 char is decoded in the loop below too. An empty encoded string throws here.
        val seedStart: Int = (chars[0].code and 0xFF).let { sel ->
          when (sel) {
            0x00 -> 0xAB
            0x01 -> 0xB1
            0x02 -> 0x3F
            0x03 -> 0x86
            0x04 -> 0xC7
            0x05 -> 0xF5
            0x06 -> 0x5D
            0x07 -> 0x01
            0x08 -> 0x3C
            0x09 -> 0x6A
            0x0A -> 0x2E
            0x0B -> 0xB7
            0x0C -> 0x23
            0x0D -> 0xB0
            0x0E -> 0xBD
            0x0F -> 0x41
            0x10 -> 0x72
            0x11 -> 0xC6
            0x12 -> 0x7C
            0x13 -> 0x65
            0x14 -> 0xDC
            0x15 -> 0x36
            0x16 -> 0x0D
            0x17 -> 0xDE
            0x18 -> 0x04
            0x19 -> 0x14
            0x1A -> 0x31
            0x1B -> 0xED
            0x1C -> 0x7A
            0x1D -> 0xC9
            0x1E -> 0xD1
            0x1F -> 0xEC
            0x20 -> 0xC2
            0x21 -> 0x78
            0x22 -> 0x67
            0x23 -> 0xD7
            0x24 -> 0x7D
            0x25 -> 0x32
            0x26 -> 0x69
            0x27 -> 0xD4
            0x28 -> 0x50
            0x29 -> 0x64
            0x2A -> 0x42
            0x2B -> 0xA5
            0x2C -> 0x45
            0x2D -> 0xEE
            0x2E -> 0x4A
            0x2F -> 0xBF
            0x30 -> 0x3D
            0x31 -> 0x09
            0x32 -> 0xD5
            0x33 -> 0x34
            0x34 -> 0x5C
            0x35 -> 0x00
            0x36 -> 0x9D
            0x37 -> 0x40
            0x38 -> 0x19
            0x39 -> 0xB4
            0x3A -> 0x29
            0x3B -> 0x2C
            0x3C -> 0x87
            0x3D -> 0x5E
            0x3E -> 0x66
            0x3F -> 0x89
            0x40 -> 0xA1
            0x41 -> 0xFB
            0x42 -> 0x7F
            0x43 -> 0x7E
            0x44 -> 0x62
            0x45 -> 0x93
            0x46 -> 0x9C
            0x47 -> 0x55
            0x48 -> 0x8C
            0x49 -> 0xE5
            0x4A -> 0xFD
            0x4B -> 0x33
            0x4C -> 0x6B
            0x4D -> 0x4F
            0x4E -> 0xFF
            0x4F -> 0x6F
            0x50 -> 0x38
            0x51 -> 0x43
            0x52 -> 0xD3
            0x53 -> 0x44
            0x54 -> 0xE3
            0x55 -> 0x82
            0x56 -> 0xAD
            0x57 -> 0x3A
            0x58 -> 0xCE
            0x59 -> 0x20
            0x5A -> 0x2A
            0x5B -> 0xCA
            0x5C -> 0x63
            0x5D -> 0x28
            0x5E -> 0xAF
            0x5F -> 0xE6
            0x60 -> 0xDB
            0x61 -> 0x5F
            0x62 -> 0x8B
            0x63 -> 0x6E
            0x64 -> 0x1E
            0x65 -> 0x6D
            0x66 -> 0x8D
            0x67 -> 0x18
            0x68 -> 0xA7
            0x69 -> 0x99
            0x6A -> 0xCB
            0x6B -> 0x85
            0x6C -> 0xEA
            0x6D -> 0xFA
            0x6E -> 0x8A
            0x6F -> 0xF9
            0x70 -> 0xAC
            0x71 -> 0xC4
            0x72 -> 0xEB
            0x73 -> 0x94
            0x74 -> 0x0A
            0x75 -> 0x79
            0x76 -> 0x2B
            0x77 -> 0x2D
            0x78 -> 0x11
            0x79 -> 0xA0
            0x7A -> 0xF4
            0x7B -> 0xF6
            0x7C -> 0xE0
            0x7D -> 0x8E
            0x7E -> 0x61
            0x7F -> 0x80
            0x80 -> 0xDD
            0x81 -> 0x3E
            0x82 -> 0xFC
            0x83 -> 0x21
            0x84 -> 0xC1
            0x85 -> 0x75
            0x86 -> 0x88
            0x87 -> 0x98
            0x88 -> 0xB6
            0x89 -> 0x4B
            0x8A -> 0x37
            0x8B -> 0x77
            0x8C -> 0xAE
            0x8D -> 0x3B
            0x8E -> 0x27
            0x8F -> 0x0E
            0x90 -> 0x95
            0x91 -> 0x9A
            0x92 -> 0x24
            0x93 -> 0xA9
            0x94 -> 0xF1
            0x95 -> 0x22
            0x96 -> 0xF2
            0x97 -> 0x13
            0x98 -> 0x39
            0x99 -> 0xA3
            0x9A -> 0xE7
            0x9B -> 0xCD
            0x9C -> 0x60
            0x9D -> 0x7B
            0x9E -> 0x1C
            0x9F -> 0x1F
            0xA0 -> 0xA6
            0xA1 -> 0xA4
            0xA2 -> 0x70
            0xA3 -> 0x05
            0xA4 -> 0x53
            0xA5 -> 0x4C
            0xA6 -> 0x0B
            0xA7 -> 0xD2
            0xA8 -> 0x9F
            0xA9 -> 0x84
            0xAA -> 0x56
            0xAB -> 0x8F
            0xAC -> 0x02
            0xAD -> 0xB8
            0xAE -> 0xD6
            0xAF -> 0x52
            0xB0 -> 0x1A
            0xB1 -> 0x08
            0xB2 -> 0xBB
            0xB3 -> 0x74
            0xB4 -> 0x0F
            0xB5 -> 0x58
            0xB6 -> 0xF8
            0xB7 -> 0xFE
            0xB8 -> 0x9B
            0xB9 -> 0x54
            0xBA -> 0x03
            0xBB -> 0xD8
            0xBC -> 0x91
            0xBD -> 0xAA
            0xBE -> 0x1B
            0xBF -> 0xF3
            0xC0 -> 0xB9
            0xC1 -> 0x71
            0xC2 -> 0xE9
            0xC3 -> 0xA2
            0xC4 -> 0x97
            0xC5 -> 0x1D
            0xC6 -> 0xE4
            0xC7 -> 0xB2
            0xC8 -> 0x17
            0xC9 -> 0xC5
            0xCA -> 0x06
            0xCB -> 0x6C
            0xCC -> 0x59
            0xCD -> 0x5A
            0xCE -> 0xDF
            0xCF -> 0x49
            0xD0 -> 0x96
            0xD1 -> 0xBA
            0xD2 -> 0xBE
            0xD3 -> 0xEF
            0xD4 -> 0xBC
            0xD5 -> 0x2F
            0xD6 -> 0x30
            0xD7 -> 0x90
            0xD8 -> 0xB3
            0xD9 -> 0x57
            0xDA -> 0x35
            0xDB -> 0x4E
            0xDC -> 0x9E
            0xDD -> 0x68
            0xDE -> 0xD9
            0xDF -> 0xE1
            0xE0 -> 0x73
            0xE1 -> 0x4D
            0xE2 -> 0xCF
            0xE3 -> 0x10
            0xE4 -> 0xCC
            0xE5 -> 0x16
            0xE6 -> 0xE2
            0xE7 -> 0xDA
            0xE8 -> 0xB5
            0xE9 -> 0x5B
            0xEA -> 0x47
            0xEB -> 0x15
            0xEC -> 0x0C
            0xED -> 0x92
            0xEE -> 0xC8
            0xEF -> 0xC0
            0xF0 -> 0x51
            0xF1 -> 0x26
            0xF2 -> 0xF7
            0xF3 -> 0xE8
            0xF4 -> 0x25
            0xF5 -> 0x83
            0xF6 -> 0xA8
            0xF7 -> 0x76
            0xF8 -> 0x81
            0xF9 -> 0x12
            0xFA -> 0x46
            0xFB -> 0x07
            0xFC -> 0xD0
            0xFD -> 0xC3
            0xFE -> 0x48
            else -> 0xF0
          }
        }
        // Two rolling 8-bit keys, taken from the low and high byte of
        // (second xor key), alternate over even and odd positions; each is
        // rotated and mixed with the char it just decoded.
        var keyLow = (((second xor key) and 0xFF) - seedStart)
        // Wraps the difference back into 0..255. For example, a low byte of 0x10 with a seed of
        // 0x20 gives -16, which becomes 240.
        if (keyLow < 0) keyLow += 256
        var keyHigh = ((((second xor key) and 0xFFFF) ushr 8) - seedStart)
        if (keyHigh < 0) keyHigh += 256
        var step = 0
        while (step < chars.size) {
          // Even positions use keyLow and odd positions use keyHigh. Each key depends on every
          // earlier char it decoded, so decoding must run left to right, and no slot can be
          // decoded on its own.
          if ((step % 2) == 0) {
            chars[step] = (chars[step].code xor keyLow).toChar()
            // This rotates the 8-bit key right by 3 and folds in the decoded char. The final mask
            // keeps the key in 0..255 even when the char is above 0xFF. For example, keyLow 0x01
            // gives (0x00 or 0x20), which is 0x20, before the xor with the char.
            keyLow = ((((keyLow ushr 3) or (keyLow shl 5)) xor chars[step].code) and 0xFF)
          } else {
            chars[step] = (chars[step].code xor keyHigh).toChar()
            keyHigh = ((((keyHigh ushr 3) or (keyHigh shl 5)) xor chars[step].code) and 0xFF)
          }
          step++
        }
        // Interning makes equal decoded strings share one instance. Once stored, the slot is
        // reused and never decoded again.
        decodedStrings[index] = String(chars).intern()
      }
      // The slot was filled above whenever it was null, so the non-null assertion holds for a
      // decode that completes.
      return decodedStrings[index]!!
    }

    // Each call below links its call site through BootstrapHost once and keeps it in Linkage.cells.
    private fun firstLinkedInt(first: Long, second: Long): Int {
      // Each call site has its own cell: 0, 2 and 3..8 hold call sites, and 1 holds the bootstrap
      // handle. A LinkageError is handed to Linkage.keep in place of a value, not thrown here.
      var linked = Linkage.cells.get(0)
      if (linked == null) {
        linked = try {
          Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intOfLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(0, null, error)
        }
      }
      try {
        // invokeExact needs the exact type (long, long)int. The Long arguments and the "as Int"
        // cast fix that type, so changing either gives a WrongMethodTypeException.
        return (linked.get() as CallSite).target.invokeExact(first, second) as Int
      } catch (thrown: Throwable) {
        // Any Throwable from the target, including checked ones, is routed through Linkage.pass
        // and rethrown as its result.
        throw Linkage.pass(thrown)
      }
    }

    private fun bootstrapHandle(): MethodHandle {
      var linked = Linkage.cells.get(1)
      if (linked == null) {
        linked = try {
          // The static method must have the bootstrap shape built by bootstrapType().
          Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
          // A ReflectiveOperationException is not a LinkageError, so it is converted by
          // Linkage.failure before being kept.
          Linkage.keep(1, null, Linkage.failure(error))
        } catch (error: LinkageError) {
          Linkage.keep(1, null, error)
        }
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      // This is the standard bootstrap parameter list: lookup, name and requested type, returning
      // a CallSite.
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun intOfLongsType(): MethodType {
      // These are primitive long and int, not boxed types. Boxed classes would no longer match the
      // argument and cast types used with invokeExact.
      val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(Int::class.javaPrimitiveType!!, parameters)
    }

    private fun linkedVoid(receiver: Any?, first: Long, second: Long) {
      var linked = Linkage.cells.get(2)
      if (linked == null) {
        linked = try {
          // This uses the same name "K" as the other sites. Only the requested type and the cell
          // index set this site apart.
          Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", voidOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(2, null, error)
        }
      }
      try {
        (linked.get() as CallSite).target.invokeExact(receiver, first, second)
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun voidOfObjectLongsType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      // Void.TYPE is the primitive void class, not java.lang.Void.
      return MethodType.methodType(Void.TYPE, parameters)
    }

    private fun firstLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(3)
      if (linked == null) {
        linked = try {
          Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(3, null, error)
        }
      }
      try {
        // The "as IllegalStateException" cast is part of the exact call type (Object, long,
        // long)IllegalStateException. The receiver is passed as Any? to match Object.
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun errorOfObjectLongsType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
      return MethodType.methodType(IllegalStateException::class.java, parameters)
    }

    private fun secondLinkedInt(first: Long, second: Long): Int {
      var linked = Linkage.cells.get(4)
      if (linked == null) {
        linked = try {
          Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", intOfLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(4, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Int
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun secondLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(5)
      if (linked == null) {
        linked = try {
          // This has the same type as cells 3, 7 and 8 but uses its own cell, so each of these
          // sites is linked and kept separately.
          Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(5, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun thirdLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(6)
      if (linked == null) {
        linked = try {
          Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(6, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun fourthLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(7)
      if (linked == null) {
        linked = try {
          Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(7, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    private fun fifthLinkedError(receiver: Any?, first: Long, second: Long): IllegalStateException {
      var linked = Linkage.cells.get(8)
      if (linked == null) {
        linked = try {
          Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "K", errorOfObjectLongsType()), null)
        } catch (error: LinkageError) {
          Linkage.keep(8, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, first, second) as IllegalStateException
      } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }
  }
}
