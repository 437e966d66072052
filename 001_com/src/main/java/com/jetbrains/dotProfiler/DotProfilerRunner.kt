/*
 * Decides whether a run configuration can be profiled and, when it can, runs the profiling state
 * and exposes it as a placeholder run-content descriptor. canRun combines the subclass's executor
 * check with the configuration host's canStartProfiling flag and, for profiling-aware
 * configurations, their own executor support. executeAsync unwraps a proxy state to the state
 * behind it, asks that state to execute, registers the descriptor with the subclass, and
 * unregisters it when the process terminates. The companion holds a string table, decoded on
 * demand, that supplies the message key for the error thrown when the state cannot be profiled.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.CantRunException
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.configurations.getDotProfilingConfigurationsHost
import com.jetbrains.dotProfiler.configurations.run.configurations.IDotProfilerRunProfileState
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.debugger.DotNetRunnerBase
import com.jetbrains.rider.run.IProxyProfileState
import com.jetbrains.rider.run.RiderAsyncProgramRunner
import com.jetbrains.rider.run.configurations.DotProfilingAwareRunConfiguration
import javax.swing.JPanel

/**
 * Subclasses choose which executors they handle, where descriptors are registered and
 * unregistered, and the executor name used in error messages.
 */
abstract class DotProfilerRunner : RiderAsyncProgramRunner<RunnerSettings>(), DotNetRunnerBase {

  companion object {
    val logger: Logger = Logger.getInstance(DotProfilerRunner.Companion::class.java)
    /**
     * Filled once when the companion is initialised; decodeString reads entries from it by index.
     */
    private val encodedStrings = unpackStrings()
    /**
     * Cache with one slot per entry of encodedStrings; a null slot means that entry has not been
     * decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(6)
    @JvmStatic
    private fun passStateError(e1: IllegalStateException): IllegalStateException {
      return e1
    }

    // Unpacks the six encoded strings from two length-prefixed blobs
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(6)
      // The first blob begins with a segment of length 10 and uses key 44; the count it returns is
      // where the second blob's strings start, so the two blobs share one six-slot array.
      val count = unpackBlob("", 10, 44, strings, 0)
      unpackBlob("", 47, 85, strings, count)
      return strings
    }

    // Each segment is followed by a char holding the length of the next one
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Starts at -1 because each pass first advances one char; after the first segment, that
      // advance steps over the length char read at the end of the previous pass.
      var pos = -1
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + length).toCharArray()
        var j = 0
        do {
          // Each char is XORed with the key combined with a mask that repeats every 7 positions,
          // so j = 8 uses segmentMask(1).
          chars[j] = (chars[j].code xor (key xor segmentMask(j % 7))).toChar()
          j++
        } while (j < chars.size)
        out[count++] = String(chars).intern()
        pos += length
        // Stops once the segment end reaches the blob end; otherwise the char at pos gives the
        // next segment's length.
        if (pos >= blob.length) return count
        length = blob[pos].code
      }
    }

    /**
     * Gives a mask for positions 0 to 5; every other value, including 6, takes the else branch.
     */
    private fun segmentMask(position: Int): Int {
      return when (position) {
        0 -> 79
        1 -> 5
        2 -> 119
        3 -> 67
        4 -> 100
        5 -> 88
        else -> 28
      }
    }

    // Decodes and caches an encoded string; the table index and key are derived from the arguments
    private fun decodeString(i: Int, i1: Int, i2: Int): String {
      // The index comes only from i and i2 (the low 16 bits of i XOR i2 XOR a fixed constant),
      // while i1 only feeds the key; an index outside 0 to 5 makes the array access throw.
      val index = (i xor i2 xor 0x7701) and 0xffff
      // Once a slot is cached, later calls return it without decoding, whatever i1 is.
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded char picks a value from shiftFor, which is subtracted
      // from both key bytes.
      val shift = shiftFor(chars[0].code and 0xff)
      val keyBits = i1 xor i2
      var evenKey = (keyBits and 0xff) - shift
      // Wraps back into 0 to 255: for example, key byte 10 with shift 20 gives -10, which becomes
      // 246.
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key comes from bits 8 to 15 of keyBits, the even one from bits 0 to 7.
      var oddKey = ((keyBits and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions keep separate keys; after each char is decoded, its key is rotated
      // right by 3 within a byte and XORed with the decoded char, so each output depends on all
      // earlier chars of the same parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      decodedStrings[index] = String(chars).intern()
      return decodedStrings[index]!!
    }

    /**
     * Lists values 0 to 254; anything else, including 255, takes the else branch.
     */
    private fun shiftFor(value: Int): Int {
      return when (value) {
        0 -> 168
        1 -> 46
        2 -> 57
        3 -> 124
        4 -> 37
        5 -> 204
        6 -> 18
        7 -> 254
        8 -> 235
        9 -> 191
        10 -> 155
        11 -> 140
        12 -> 94
        13 -> 72
        14 -> 247
        15 -> 65
        16 -> 50
        17 -> 203
        18 -> 41
        19 -> 135
        20 -> 240
        21 -> 58
        22 -> 30
        23 -> 224
        24 -> 36
        25 -> 156
        26 -> 43
        27 -> 21
        28 -> 79
        29 -> 217
        30 -> 246
        31 -> 255
        32 -> 121
        33 -> 238
        34 -> 126
        35 -> 49
        36 -> 137
        37 -> 97
        38 -> 152
        39 -> 74
        40 -> 77
        41 -> 187
        42 -> 33
        43 -> 130
        44 -> 176
        45 -> 39
        46 -> 87
        47 -> 231
        48 -> 60
        49 -> 84
        50 -> 73
        51 -> 64
        52 -> 209
        53 -> 215
        54 -> 2
        55 -> 112
        56 -> 196
        57 -> 142
        58 -> 167
        59 -> 108
        60 -> 220
        61 -> 175
        62 -> 59
        63 -> 53
        64 -> 225
        65 -> 229
        66 -> 148
        67 -> 85
        68 -> 16
        69 -> 177
        70 -> 239
        71 -> 222
        72 -> 249
        73 -> 236
        74 -> 162
        75 -> 25
        76 -> 71
        77 -> 208
        78 -> 3
        79 -> 181
        80 -> 173
        81 -> 32
        82 -> 6
        83 -> 250
        84 -> 31
        85 -> 75
        86 -> 138
        87 -> 89
        88 -> 200
        89 -> 169
        90 -> 159
        91 -> 48
        92 -> 150
        93 -> 116
        94 -> 125
        95 -> 201
        96 -> 99
        97 -> 139
        98 -> 17
        99 -> 158
        100 -> 44
        101 -> 182
        102 -> 210
        103 -> 47
        104 -> 166
        105 -> 123
        106 -> 179
        107 -> 38
        108 -> 218
        109 -> 63
        110 -> 56
        111 -> 202
        112 -> 157
        113 -> 28
        114 -> 164
        115 -> 212
        116 -> 10
        117 -> 19
        118 -> 174
        119 -> 198
        120 -> 106
        121 -> 66
        122 -> 178
        123 -> 115
        124 -> 104
        125 -> 110
        126 -> 211
        127 -> 151
        128 -> 23
        129 -> 146
        130 -> 20
        131 -> 248
        132 -> 98
        133 -> 213
        134 -> 214
        135 -> 190
        136 -> 131
        137 -> 128
        138 -> 243
        139 -> 145
        140 -> 172
        141 -> 9
        142 -> 107
        143 -> 228
        144 -> 24
        145 -> 223
        146 -> 14
        147 -> 185
        148 -> 13
        149 -> 186
        150 -> 193
        151 -> 22
        152 -> 0
        153 -> 51
        154 -> 76
        155 -> 114
        156 -> 161
        157 -> 147
        158 -> 70
        159 -> 113
        160 -> 251
        161 -> 180
        162 -> 165
        163 -> 183
        164 -> 8
        165 -> 95
        166 -> 221
        167 -> 88
        168 -> 199
        169 -> 252
        170 -> 35
        171 -> 68
        172 -> 80
        173 -> 241
        174 -> 1
        175 -> 27
        176 -> 194
        177 -> 11
        178 -> 42
        179 -> 144
        180 -> 119
        181 -> 117
        182 -> 205
        183 -> 160
        184 -> 216
        185 -> 101
        186 -> 242
        187 -> 118
        188 -> 132
        189 -> 232
        190 -> 149
        191 -> 67
        192 -> 52
        193 -> 195
        194 -> 154
        195 -> 69
        196 -> 153
        197 -> 171
        198 -> 143
        199 -> 78
        200 -> 170
        201 -> 245
        202 -> 141
        203 -> 61
        204 -> 189
        205 -> 134
        206 -> 83
        207 -> 15
        208 -> 82
        209 -> 227
        210 -> 188
        211 -> 45
        212 -> 237
        213 -> 40
        214 -> 244
        215 -> 120
        216 -> 219
        217 -> 109
        218 -> 127
        219 -> 207
        220 -> 5
        221 -> 111
        222 -> 4
        223 -> 105
        224 -> 93
        225 -> 233
        226 -> 163
        227 -> 253
        228 -> 29
        229 -> 234
        230 -> 81
        231 -> 230
        232 -> 192
        233 -> 26
        234 -> 133
        235 -> 12
        236 -> 55
        237 -> 7
        238 -> 54
        239 -> 102
        240 -> 100
        241 -> 103
        242 -> 122
        243 -> 136
        244 -> 184
        245 -> 90
        246 -> 96
        247 -> 129
        248 -> 206
        249 -> 62
        250 -> 91
        251 -> 92
        252 -> 34
        253 -> 197
        254 -> 226
        else -> 86
      }
    }
  }

  /**
   * All three checks must pass; a missing host or a null flag counts as false, and configurations
   * that are not profiling-aware pass the last check.
   */
  override fun canRun(executorId: String, runConfiguration: RunProfile): Boolean {
    return canHandle(executorId) &&
        getDotProfilingConfigurationsHost(runConfiguration)?.canStartProfiling?.hasTrueValue ?: false &&
        if (runConfiguration is DotProfilingAwareRunConfiguration) {
          runConfiguration.supportsProfiling(executorId)
        } else true
  }

  protected abstract fun canHandle(executorId: String): Boolean

  override suspend fun executeAsync(environment: ExecutionEnvironment,
                                    state: RunProfileState): RunContentDescriptor? {
    // A proxy state wraps the real one, so the type check below must see originalState; other
    // states are checked as they are.
    val concreteProfileState = (state as? IProxyProfileState)?.originalState ?: state

    if (concreteProfileState is IDotProfilerRunProfileState) {
      // The result may be null, in which case the descriptor gets no process handler.
      val result = concreteProfileState.executeAsync(environment)

      val processHandler = result?.processHandler
      // The descriptor shows an empty panel and reports the environment's execution id as its own.
      val descriptor = object : RunContentDescriptor(null,
                                                     processHandler,
                                                     JPanel(),
                                                     environment.runProfile.name,
                                                     environment.runProfile.icon) {
        override fun getExecutionId(): Long = environment.executionId
      }


      val project = environment.project

      // Registration happens even when the result or its process handler is null; in that case the
      // descriptor is returned without a termination listener.
      registerProfilingDescriptor(project, descriptor)

      val lastResultProcessHandler = result?.processHandler ?: return descriptor
      // Ties unregistration to the end of the process, so the registered descriptor lasts as long
      // as the profiled process runs.
      lastResultProcessHandler.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) {
          // Only the project is passed on, not the descriptor that was registered.
          unregisterProfilingDescriptor(environment.project)
        }
      })

      return descriptor

    }

    // Reached only when the unwrapped state is not an IDotProfilerRunProfileState; the message key
    // comes from decodeString and is formatted with the subclass's executor name.
    throw CantRunException(DotTraceBundle.message(decodeString(-532723177, 532732633, -532726508), getExecutorNameForErrorMessages()))
  }

  /**
   * Called on every profiling launch that reaches a profiler state, before the process handler is
   * checked.
   */
  protected abstract fun registerProfilingDescriptor(project: Project, descriptor: RunContentDescriptor)

  /**
   * Called from the process listener once the profiled process has terminated.
   */
  protected abstract fun unregisterProfilingDescriptor(project: Project)

  /**
   * Supplies the executor name shown in the error thrown by executeAsync.
   */
  protected abstract fun getExecutorNameForErrorMessages(): String
}
