package com.jetbrains.dotProfiler.configurations

import com.intellij.openapi.components.Service
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles

// This file is one section of the manager class. It holds linked call sites
// and the string table setup of the nested protocol listener.
// Members used here, declared in other sections:
//   private fun handle(): MethodHandle
//   private fun type1(): MethodType
//   private fun type3(): MethodType
//   private class CallSiteLinkage
@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {

  companion object {
    private lateinit var encodedStrings: Array<String>
    private lateinit var decodedStrings: Array<String>

    private fun callCell9(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(9)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(9, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(9, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell10(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(10)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(10, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(10, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell11(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(11)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(11, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(11, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell12(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(12)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(12, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(12, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell13(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(13)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(13, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(13, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell14(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(14)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(14, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(14, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell15(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(15)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(15, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(15, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell16(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(16)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(16, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(16, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell17(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(17)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(17, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(17, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell18(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(18)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(18, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(18, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell19(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(19)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(19, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(19, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell20(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(20)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(20, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(20, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell21(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(21)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(21, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(21, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell22(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(22)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(22, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(22, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell23(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(23)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(23, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(23, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell24(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(24)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(24, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(24, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell25(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(25)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(25, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(25, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell26(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(26)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(26, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(26, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell27(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(27)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(27, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(27, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell28(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(28)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(28, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(28, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell29(value: Long, level: Long): IntArray {
      var site = CallSiteLinkage.cells.get(29)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(29, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type1()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(29, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(value, level) as IntArray
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell30(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(30)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(30, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(30, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell31(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(31)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(31, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(31, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell32(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(32)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(32, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(32, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell33(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(33)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(33, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(33, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell34(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(34)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(34, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(34, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }

    private fun callCell35(target: Any, value: Long, level: Long): IllegalStateException {
      var site = CallSiteLinkage.cells.get(35)
      if (site == null) {
        try {
          site = CallSiteLinkage.keep(35, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", type3()), null)
        } catch (e: LinkageError) {
          site = CallSiteLinkage.keep(35, null, e)
        }
      }
      try {
        return (site!!.get() as CallSite).target.invokeExact(target, value, level) as IllegalStateException
      } catch (t: Throwable) {
        throw CallSiteLinkage.pass(t)
      }
    }
  }

  class ProtocolListener : SolutionExtListener<DotProfilingConfigurationsHost> {
    companion object {
      private lateinit var encodedStrings: Array<String>
      private lateinit var decodedStrings: Array<String>

      // Builds the string table: each length-prefixed part of the two blobs is
      // XOR-ed with a fixed key and a 7-entry table.
      init {
        val strings = arrayOfNulls<String>(5)
        var count = 0
        var blob = ""
        var blobLength = "".length
        var partLength = 8
        var index = -1
        outer@ while (true) {
          var key = 53
          index++
          var part = blob.substring(index, index + partLength)
          var phase = -1
          while (true) {
            val chars = part.toCharArray()
            var j = 0
            do {
              chars[j] = (chars[j].code xor (key xor when (j % 7) {
                0 -> 35
                1 -> 16
                2 -> 52
                3 -> 1
                4 -> 63
                5 -> 90
                else -> 97
              })).toChar()
              j++
            } while (j < chars.size)
            val decoded = String(chars).intern()
            if (phase == 0) {
              strings[count++] = decoded
              index += partLength
              if (index < blobLength) {
                partLength = blob[index].code
              } else {
                encodedStrings = strings as Array<String>
                decodedStrings = arrayOfNulls<String>(5) as Array<String>
                break@outer
              }
            } else {
              strings[count++] = decoded
              index += partLength
              if (index < blobLength) {
                partLength = blob[index].code
                continue@outer
              }
              blob = ""
              blobLength = "".length
              partLength = 2
              index = -1
            }
            key = 53
            index++
            part = blob.substring(index, index + partLength)
            phase = 0
          }
        }
      }
    }
  }
}
