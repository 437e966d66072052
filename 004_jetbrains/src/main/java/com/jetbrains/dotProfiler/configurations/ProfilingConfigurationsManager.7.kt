package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManagerListener
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.dotTrace.BootstrapHost
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.concurrent.atomic.AtomicReference

/**
 * Belongs to one project. LifetimedService ties its work to a lifetime that ends with the service.
 */
@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {

  companion object {
    /**
     * This is a project-level service, so each project has its own instance.
     */
    fun getInstance(project: Project): ProfilingConfigurationsManager = project.service()
    /**
     * This must stay above the key, because companion properties initialize in declaration order
     * and the key reads this name.
     */
    val CURRENT_PROFILING_RUNTIME_CONFIGURATION_KEY_STRING = ConfigurationsHelper.decodeString(0x18c422c9180663fbUL, 0xb326987a179d760cuL, 0x20f9d40e5b020230uL)
    /**
     * Keys match by instance, not by name. Code that stores or reads the current profiling
     * configuration must share this object rather than create a new Key with the same name.
     */
    val CURRENT_PROFILING_RUNTIME_CONFIGURATION_KEY = Key<RunConfiguration>(CURRENT_PROFILING_RUNTIME_CONFIGURATION_KEY_STRING)
  }

 // Lazily links and caches the call sites used by the nested classes, one cell per site id.
 private class CallSiteLinkage {
    companion object {
      /**
       * Each id names one call site. The nested class uses ids 58 to 66, and all ids must stay
       * below 10000.
       */
      val cells = arrayOfNulls<AtomicReference<Any?>>(10000)

      /**
       * The cell holds either the linked value or, when value is null, the error. It is published
       * in cells at id, so the next caller skips linking.
       */
      fun keep(id: Int, value: Any?, error: Throwable?): AtomicReference<Any?> {
        return AtomicReference(value ?: error).also { cells[id] = it }
      }

      /**
       * RuntimeException and Error pass through unchanged. Any other throwable becomes an
       * AssertionError and its cause is dropped, so callers never receive a checked exception.
       */
      fun pass(thrown: Throwable): Throwable {
        if (thrown is RuntimeException) return thrown
        if (thrown is Error) return thrown
        return AssertionError("linkage")
      }

      /**
       * A LinkageError is returned as it is. Anything else, such as a
       * ReflectiveOperationException, is wrapped in ExceptionInInitializerError.
       */
      fun failure(error: Throwable): Throwable = if (error is LinkageError) error else ExceptionInInitializerError(error)

      fun site(target: MethodHandle, lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
        var attempt = 0
        while (true) {
          try {
            // ConstantCallSite fixes the target for good. A result that is not a MethodHandle
            // throws ClassCastException, which also counts as a failed attempt.
            return ConstantCallSite(target.invokeWithArguments(lookup, name, type) as MethodHandle)
          } catch (thrown: Throwable) {
            // A failing bootstrap call is retried exactly once. The first failure raises attempt
            // to 1 and the second is rethrown, so the target is invoked at most twice.
            if (attempt++ >= 1) throw pass(thrown)
          }
        }
      }
    }
  }

  class MyRunManagerListener() : RunManagerListener {
    companion object {
      private val encodedStrings = arrayOf<String>(
        "\u0461\u2EB2\u5FE8\u6A0F",
        "\u114C\u295F\u4F1B\u6DA0\u183D\u7CA2\u4840\u1654\u30E6\uF4C7\u63A4\u2E24\u8479\u59AB\uB8A3\u76A4\u0F6B\u1D44\u5007\u3C7E\u5601\u539C\uF143\uEBE1\u597C\u4465\u4CAA\uC2E8\u118B\uB595\u5AAD\u3552\u6CAD\u98AF\u70DB\u7B2E\uBEDD\u59FB\u06B4\u46DD\uC321\uFBCF\u159D\u1BDE\u2500\u29CF\u1771\u7EDB\u09BE\u6C63\uCC92\u0B47\u6253\u5751\uCCFE\u181D\u5BBE\u4F28\u0CB3\u17A8\u77D5\uA600\u4621\uF1DA\u3D9D\u5BF1\u8DA2\u5DB4\u0654\u0A8E\u044A\u08A9\u21F5\u2D09\u5C5F\u48CE\uC474\uD76E\u73A4\u0D56\u4B52\uCD05\u2471\uCB04\u2928\u23CC\u38F4\u0294\u2E59\u2CBC\uAD01\uBA60\u194B\u09C8\u6978\uA40A\uF9B5\uA258\u665D\u36DC\u0EC0\u3C81\u480E\u6B7D\u6554\uF375\uE568\u83CD\u5FBE\u5E4F\uA4D9\u6DFF\u12D1\u5C1C\uBBEB\u6473\u6DA4\u6A01\u86CC\u3125\uF0B1\uB58F\u8357\uEE48\u7EA4\uA16C\uEEB4\u7976\u8373\uB2AD\uFC17\uC25B\uCBF0\u9B76\u0207\u5814\uB162\u15FB\u11AA\u0423\uFD0D\u89D5\u14C5\u0B1B\u1C03\uBEE7\u5FBF\uE1BB\u435C\u4ADC\u0E36\uBF53\u6300\u5B6B\uFEF1\u48DE\uF2D9\uDA81\uE27D\u260E\uB2A0\uC13C\uDBB8\u238A\u6E68\u5A73\u0FB6\uD4EE\uE069\uDF9C\uC0A6\u2FFC\uB94D\uB7FB\u151A\uB87B\u7472\u93B0\uAA41\uE8C9\u9DBF\u124C\u47A7\uBCA8\u5E4E\u0371\u6211\u510F\u9508\uD237\u93BB\u31DC\u1A12\uCF1D\uC6E4\u2D6D\u31B0\u567E\u92DD\u0EDB\uA349\uDCAF\u8446\u7F4A\uC587\uEA27\uB964\uC89B\u2F7A\uFBB6\u5D7B\uB5C3\u0E39\uA7D7\uF859\u10C7\u0D97\uD8C4\u081F\uE2C5\u2EC5\u122D\u6416\uC4CD\uD011\u0A33\uBAC6\u043D\u1F5E\u03ED\u2B82\u1BD4\u2C14\u5598\u0557\u09F9\u26AA\uB9C2\u781D\u008A\u5A6F\u1E07\u8EE4\u499C\uB705\u1386\uA0F6\u64AF\u80BC\u02FD\u1692\u6E36\uF29D\uFC04\u3174\u342B\u19B4\uBDF9\u0FF8\u52BE\u17D0\u6345\uC817\u1A35\u8FE0\u6B10\u0E08\u1364\uD891\u5C87\u6456\u55B7\u2BFF\u4870\u7E08\u600F\u684A\u59AA\u1CA2\uD52E\u2010\uACE9\u09B2\u3302\u0EE8\u0C28\u6D76\uFDCC\u663B\u8EDF\u5695\u4CD6\u29E3\uD5A7\u0CAD\u0170\u7762\u68BF\u030A\u040E\u52B3\uECA0\u4B5D\u8647\u57C1\u117B\u03F5\uEA95\uA2DB\u07A4\u0624\u626E\u02FF\u1402\uA72C\u510A\u3C84\u6639\u3C0C\u6B71\u77E4\u024D\uE51F\u52C7\u2E9F\u7388\u44DB\u1524\u2411\u0FC0\u7925\u270D\u25A6\u0343\u3847\u1FB8\u4608\u78F8\u594B\uC5ED\u06BA\u2626\u330D\u8FCB\u3B37\u0786\u4C7B\u6437\u2251\u0D52\u1D90\u5DB3\u65CF\u3A50\u063A\uA767\uD939\u1403\u4C18\u71EE\u5C35\u1BBD\u1806\u3F52\u1E26\u13C6\u73A4\u59CD\u70AA\u1831\u2FC8\u5DD6\uBEE3\u2824\u493E\u7BB5\u1071\u03CD\u2A8D\u2042\u386B",
        "\u4FE7\u73C5\u6F67\u0915\u57A3\u0BF9\u7EB3\u71C8\u5D66",
        "\u67E4\u13D8\u771D\u6521\u475F\u083D",
        "\u36B5\u510B\u0E54\u35EA\u3941\u30AA\u31C5\u07E0\u43E9\u7AA1\u2BC1\u06C9\u27B8\uCEF4\uC7B1\u6098\u56D4\u0171\uB489\u52D0\u5C3F",
        "\uEEA1\uC044\u07A6\u0C85\u4B8B\u41B5\u4D84\uF873\uD3CC\u0465\u08C8\u6BFB\u0CDC\u4451",
        "\u48A5\u3F1E\u535B\u708F\u2F3A\uE454\u490C\u6A3D\u2ED9\u48FD\u75EF\u330D\uBB8B\u3160\u8DB5\uBEDE\u2A6A\u4BAC\u3C4B\u4D33\uADD1\u6212\u1A95\u15E9\u2BEB\u3218\u7464\u37F3\u4ABB\uB6F2\u2D2C\uF3BB\u53A2\u07CB\u2BD7\u55C9\u82ED\u7166\u0A5F\u3BDB\u5EC7\u667A\u5F1F\u093D\u4155\u1640\u4EE1\u4EF4\u50A7\u4B23\u5D57\u252C\uE71C\u013A\u2135\u0E94\u11F5\uCE41\uACD2\uECE4\uDE7B\u5243\u7954\u22F3\u060E\u598D\u17A2\u59DA\u70D0\u4443\u372D\uBBA0\u4159\u403A\u108C\u33C4\u0182\u4047\u4912\u1D4D\u1A79\uD7E9\u6CA6\uFB69\uB7E3\u2F4B\u546E\uC457\uDC65\uE6BC\u523A\u7E23\u696A\u2A97\u0E63\u58E5\u339B\u5C3A\u2936\u105D\u23BC\u0EC7\u5452\u481D\u842F\u28E3\u4FE1\u11E8\u1422\u63C6\u71AD\u10D0\u22B0\uABE2\u46C7\u05D2\u695A\u5104\u3D07\u4D87\u2731\u2244\u190E\u5014\u6A0A\u3609\u723A\u394C\u2806\uA615\uB6AD\u6BFA\u2D33\u6DE1\u4791\u4F6C\u791E\u18F2\u544E\u5FB5\u3D36\u6655\uE4CC\u5959\u56BF\u652E\u0535\u3E3D\u651A\u23B2\u322B\u3139\u1508\u55DF\u34DD\u1DDB\uDD1A\uD936\uA48A\u31C7\u29BB\u5B71\u6AE3\u104D\u71E3\u2079\u6FB0\u3067\u1F5C\u6CD8\u2742\u4A32\u1780\u0F84\u1D55\u5985\u334D\u508F\u0215\u1B7E\u3532\u66A3\u482F\u4D90\uA5A8\uBC16\u319C\u0666\uC369\u5585\u1807\u77C9\u4FD4\u4CFC\u5291\u52CB\u093A\u6613\u2168\u190B\uFE1C\uEA7A\u2488\u139A\uCD00\uE3D6\u0751\u08EE\uAA9E\uB7A0\u3363\u0111\uAF38\uE6AA\u6AA3\u3106\uAD1A\u67BF\u4460\u5100\uA840\u6650\u23A5\u0B52\u0BE6\u4388\u7A49\u76DF\u22E2\u472D\u0173\u25F1\u5870\u0542\u6004\u6846\u5A51\u1EC9\u68AF\u30AE\u64BA\u4505\uA505\uA238\uDB3A\u3B5F\uBDA6\uBAEF\u415E\u2E3B\u7D32\u33DA\uCF6D\u13EB\uC667\uC2FB\u7343\u7A6A\u72AA\u7BBB\u341F\u4B1A\u0522\u289B\u52E9\u220C\u39FE\u4C19\u041C\u4D6C\u682D\u070E\uA68C\u51CB\u3852\u231B\u1C68\uE7FC\uD9BE\u6512\u375C\u3573\u34CB\u17D2\u29FA\u4F7C\u0DDC"
      )
      private val decodedStrings = arrayOfNulls<String>(18214)
      // Decodes the encoded string selected by the seeds once and caches the interned result.
      private fun decodeString(seedA: Int, seedB: Int, seedC: Int): String {
        // The slot is always in 0..65535 because of the mask, and it selects both the encoded
        // entry and its cache cell.
        val slot = ((seedA xor seedC) xor -20541) and 65535
        if (decodedStrings[slot] == null) {
          val chars = encodedStrings[slot].toCharArray()
          // The low 8 bits of the first character pick the offset for both keys. Codes 0 to 254
          // are listed and 255 falls to the else branch, so every first character yields an offset
          // in 0..255.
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
          // The low byte of (seedB xor seedC) seeds the even-index key and the high byte seeds the
          // odd-index key.
          var leftKey = (seedB xor seedC) and 65535
          var rightKey = leftKey ushr 8
          // Subtracting the offset wraps modulo 256. For example, a byte of 10 with offset 30
          // gives -20, which becomes 236.
          leftKey = (leftKey and 255) - offset
          if (leftKey < 0) leftKey += 256
          rightKey = (rightKey and 255) - offset
          if (rightKey < 0) rightKey += 256
          // Index 0 is decoded as well, so the character that chose the offset does not survive in
          // the result.
          for (i in chars.indices) {
            if ((i % 2) == 0) {
              chars[i] = (chars[i].code xor leftKey).toChar()
              // The key for the next character of the same parity is the current key rotated right
              // by 3 within 8 bits, XORed with the character just decoded. Characters must
              // therefore be decoded in order from index 0, and changing one changes every later
              // one of that parity. For example, key 1 rotates to 32.
              leftKey = (((leftKey ushr (0 + 3)) or (leftKey shl (8 - 3))) xor chars[i].code) and 255
            } else {
              chars[i] = (chars[i].code xor rightKey).toChar()
              rightKey = (((rightKey ushr (0 + 3)) or (rightKey shl (8 - 3))) xor chars[i].code) and 255
            }
          }
          // Interning makes equal decoded strings share one instance. If two threads decode the
          // same slot at once, both store that same instance, so the race only repeats work.
          decodedStrings[slot] = (String(chars) as java.lang.String).intern()
        }
        // The slot was filled just above if it was empty, so the assertion cannot fail here.
        return decodedStrings[slot]!!
      }
      
      /**
       * Links call site 58 on first use and then invokes it with both longs. Any failure is
       * rethrown through CallSiteLinkage.pass.
       */
      private fun callInt53(p0: Long, p1: Long): Int {
        var linked = CallSiteLinkage.cells[58]
        if (linked == null) {
          try {
            // All call sites ask the bootstrap method for the name "c", so the MethodType alone
            // tells the sites of one shape apart from the others.
            linked = CallSiteLinkage.keep(58, CallSiteLinkage.site(findBootstrapHandle(), MethodHandles.lookup(), "c", longLongIntType()), null)
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(58, null, error)
          }
        }
        try {
          // invokeExact needs the call to match the linked type exactly, (long, long) returning
          // int. Changing a parameter or the result type here without changing longLongIntType
          // fails at run time.
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as Int
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      // Resolves the static bootstrap method that links the call sites of this class.
      private fun findBootstrapHandle(): MethodHandle {
        // Cell 59 is shared by every call site below, so the bootstrap method is resolved once per
        // class, not once per site.
        var linked = CallSiteLinkage.cells[59]
        if (linked == null) {
          try {
            // The looked-up method must be static, named "a" on BootstrapHost, and take (Lookup,
            // String, MethodType) returning CallSite, as lookupCallSiteType describes.
            linked = CallSiteLinkage.keep(59, MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", lookupCallSiteType()), null)
          } catch (error: ReflectiveOperationException) {
            // A missing or inaccessible method is stored as an error instead of being thrown, so
            // it is recorded in cell 59 once.
            linked = CallSiteLinkage.keep(59, null, CallSiteLinkage.failure(error))
          } catch (error: LinkageError) {
            linked = CallSiteLinkage.keep(59, null, error)
          }
        }
        return linked!!.get() as MethodHandle
      }
      
      private fun lookupCallSiteType(): MethodType {
        return (MethodType.methodType(CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java) as Array<Class<*>>))
      }
      
      private fun longLongIntType(): MethodType {
        return (MethodType.methodType(Integer.TYPE, arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE) as Array<Class<*>>))
      }
      
      /**
       * This uses cell 60. Each of these wrappers owns a distinct cell, so two wrappers with the
       * same type still link separately.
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
          // The argument and result types must stay (Object, long, long) returning
          // IllegalStateException to match objectLongLongExceptionType for invokeExact.
          return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }
      
      private fun objectLongLongExceptionType(): MethodType {
        return (MethodType.methodType(IllegalStateException::class.java, arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE) as Array<Class<*>>))
      }
      
      /**
       * This uses cell 61, with the same shape as callException54.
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
       * This uses cell 62, with the same shape as callInt53.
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
       * This uses cell 63, with the same shape as callException54.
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
       * This uses cell 64, with the same shape as callException54.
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
       * This uses cell 65, with the same shape as callInt53.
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
       * This uses cell 66, with the same shape as callException54.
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
}
