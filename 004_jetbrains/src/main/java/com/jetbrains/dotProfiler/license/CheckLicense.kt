/*
 * Keeps track of whether the product is licensed, using string constants that are stored masked
 * and unmasked on demand. The checks in updateLastIsLicensed and the isLicensed getter both go
 * through updateLastIsLicensedPropertyIfChanged, which pushes changes into the shared
 * lastIsLicensedValue property on the application thread. startPolling repeats that check in a
 * background coroutine until the lifetime ends. requestLicense reports the activation and then
 * asks for a license, and it may reset the pendingStrings array.
 */
package com.jetbrains.dotProfiler.license

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.jetbrains.dotCommon.externalAppToolWindow.license.CommonCheckLicense
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.delay

object CheckLicense {

  // Substitution table used to derive the per-string masks in decodeString.
  private val charShifts = intArrayOf(
      226,
      160,
      46,
      105,
      14,
      9,
      158,
      170,
      58,
      83,
      217,
      142,
      29,
      202,
      55,
      199,
      149,
      139,
      73,
      172,
      65,
      238,
      33,
      26,
      200,
      1,
      38,
      131,
      18,
      90,
      0,
      235,
      25,
      174,
      24,
      48,
      188,
      13,
      111,
      192,
      168,
      74,
      211,
      93,
      214,
      163,
      197,
      28,
      75,
      104,
      132,
      113,
      7,
      135,
      109,
      219,
      156,
      102,
      98,
      81,
      112,
      220,
      177,
      41,
      148,
      167,
      216,
      252,
      79,
      242,
      245,
      51,
      153,
      246,
      157,
      47,
      72,
      180,
      97,
      183,
      186,
      4,
      207,
      85,
      100,
      129,
      94,
      30,
      60,
      201,
      37,
      23,
      99,
      59,
      191,
      36,
      190,
      151,
      229,
      12,
      144,
      162,
      45,
      212,
      130,
      2,
      106,
      40,
      225,
      17,
      27,
      221,
      53,
      228,
      19,
      62,
      57,
      67,
      125,
      63,
      215,
      248,
      61,
      254,
      179,
      224,
      117,
      244,
      173,
      70,
      6,
      121,
      138,
      209,
      110,
      21,
      124,
      145,
      176,
      71,
      249,
      118,
      251,
      247,
      147,
      134,
      86,
      88,
      108,
      56,
      64,
      5,
      152,
      16,
      241,
      227,
      123,
      185,
      96,
      114,
      49,
      159,
      171,
      236,
      205,
      136,
      166,
      80,
      92,
      150,
      204,
      141,
      103,
      187,
      34,
      189,
      82,
      194,
      43,
      54,
      143,
      218,
      76,
      164,
      10,
      222,
      137,
      8,
      210,
      196,
      44,
      78,
      175,
      233,
      203,
      193,
      101,
      84,
      11,
      255,
      31,
      165,
      155,
      239,
      66,
      126,
      120,
      140,
      195,
      230,
      107,
      231,
      154,
      89,
      128,
      32,
      91,
      50,
      35,
      127,
      240,
      122,
      22,
      223,
      178,
      15,
      95,
      52,
      20,
      133,
      169,
      206,
      68,
      182,
      250,
      243,
      161,
      232,
      208,
      181,
      42,
      237,
      146,
      3,
      77,
      198,
      119,
      253,
      234,
      87,
      115,
      39,
      184,
      116,
      69
  )

  /**
   * Kotlin initialises object properties in declaration order, so this table and the cache below
   * must come before PRODUCT_CODE, which decodes while the object is being set up.
   */
  private val encryptedStrings: Array<String?> = loadEncryptedStrings()
  /**
   * Holds one cached result per slot, matching the nine entries from loadEncryptedStrings; a null
   * entry means that slot has not been decoded yet.
   */
  private val decodedStrings = arrayOfNulls<String>(9)

  // Last known licensing state, compared against each new check to detect changes.
  private val lastIsLicensedValue: RdProperty<Boolean?> = RdProperty<Boolean?>(null)

  private val logger = Logger.getInstance(CheckLicense::class.java)

  /**
   * The Long literal is cut to its low 32 bits by toInt() before it is used as the seed.
   */
  private val PRODUCT_CODE =
    decodeString(1555770847 ,
        -1555783211,
        56050878989334L.toInt())

  private var pendingStrings: Array<String?>? = null

  fun startPolling(lifetime: Lifetime, intervalMs: Long) {
    // The loop runs inside a coroutine bound to the lifetime, so ending the lifetime cancels the
    // pending delay as well as the loop condition.
    lifetime.launchNonUrgentBackground {
      while (lifetime.isAlive) {
        updateLastIsLicensed()
        delay(intervalMs)
      }
    }
  }

  fun updateLastIsLicensed() {
    val isLicensed = CommonCheckLicense.isLicensed(
      decodeString(1550033820 + 40503, 1550033820 + 35722, 123451795056659L.toInt()))
    // The message is concatenated on every call, even when trace logging is off.
    logger.trace(decodeString(1550033820 + 40500, 1550033820 + 39450, 123451795056659L.toInt()) + isLicensed +
        decodeString(1550033820 + 40501, 1550033820 + 31462, 123451795056659L.toInt()) +
        CheckLicense.lastIsLicensedValue.value)
    updateLastIsLicensedPropertyIfChanged(isLicensed)
  }

  val isLicensed: Boolean?
    get() {
      val isLicensed = CommonCheckLicense.isLicensed(
        decodeString(1162590900 + 48410, -1162590900 - 25255, 66564565769739L.toInt()))
      updateLastIsLicensedPropertyIfChanged(isLicensed)
      return isLicensed
    }

  private fun updateLastIsLicensedPropertyIfChanged(newIsLicensed: Boolean?) {
    val currentVal: Boolean? = CheckLicense.lastIsLicensedValue.value
    if (newIsLicensed != currentVal) {
      // The posted task does not store newIsLicensed. It reads the isLicensed getter again when it
      // runs, so the property receives the state at that moment. Running through invokeLater keeps
      // the property write on the application thread.
      ApplicationManager.getApplication().invokeLater(Runnable {
        CheckLicense.lastIsLicensedValue.set(CheckLicense.isLicensed)
      })
    }
  }

  fun getLastIsLicensedValue(): RdProperty<Boolean?> {
    return lastIsLicensedValue
  }

  fun requestLicense(
    message: String?,
    activationType: CollectorProfilerActivationType,
    profilerType: CollectorProfilerType
  ) {
    // The activation is recorded before the license request, so it is reported even if the request
    // never completes.
    DotProfilerLicenseActivationCollector.collect(activationType, profilerType)
    CommonCheckLicense.requestLicense(
      decodeString(-1316204940 + 52684, 1316073870 + 55197, 16607322404229L.toInt()), message, false)
    if (CommonCheckLicense.isPending()) {
      // A fresh array of five nulls replaces any earlier one, and only when the request is still
      // pending.
      pendingStrings = arrayOfNulls<String>(5)
    }
  }

  // Unpacks the length-prefixed, xor-masked string table read by decodeString.
  private fun loadEncryptedStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(9)
    var count = 0
    var source = ""
    var sourceLength = source.length
    var chunkLength = 8
    var offset = -1
    var mask = 89
    var lastSource = false
    while (true) {
      offset++
      val chars = source.substring(offset, offset + chunkLength).toCharArray()
      for (pos in chars.indices) {
        // The xor key cycles with period 7 across the chunk's positions, and each stage key is
        // combined with the source-wide mask.
        val stageKey = when (pos % 7) {
          0 -> 19
          1 -> 24
          2 -> 112
          3 -> 64
          4 -> 115
          5 -> 120
          else -> 117
        }
        chars[pos] = (chars[pos].code xor (mask xor stageKey)).toChar()
      }
      strings[count++] = String(chars).intern()
      offset += chunkLength
      // The character right after a chunk gives the next chunk's length. The loop moves to the
      // second source when the first is used up, and it stops after that one.
      if (offset < sourceLength) {
        chunkLength = source[offset].code
        continue
      }
      if (lastSource) {
        break
      }
      lastSource = true
      source = ""
      sourceLength = source.length
      chunkLength = 16
      offset = -1
      mask = 69
    }
    return strings
  }

  private fun decodeString(id: Int, key: Int, seed: Int): String {
    // Infix operators here bind left to right, so this is ((id xor seed) xor 0x69c1) and 0xFFFF.
    // Only the low 16 bits select the cache slot.
    val slot: Int = id xor seed xor 0x69c1 and 0xFFFF
    if (decodedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      val lead = chars[0].code and 0xFF
      // The lead is the low byte of the first masked character. An index outside the table falls
      // back to 213.
      val shift: Int = if (lead < charShifts.size) charShifts[lead] else 213
      val mixed: Int = key xor seed
      // Example: if the low byte of mixed is 16 and shift is 40, the result is -24, and wrapping
      // by 256 gives 232. The odd mask uses the second byte of mixed in the same way.
      var evenMask: Int = (mixed and 0xFF) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask: Int = ((mixed and 0xFFFF) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      for (pos in chars.indices) {
        val c = chars[pos]
        if (pos % 2 == 0) {
          chars[pos] = (c.code xor evenMask).toChar()
          // The mask rotates right by 3 within 8 bits and is then xored with the decoded
          // character, so each result depends on everything decoded before it. For example, 232
          // rotates to 29.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[pos].code) and 0xFF
        } else {
          chars[pos] = (c.code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[pos].code) and 0xFF
        }
      }
      // The decoded text is cached, so each slot is decoded once and later calls return the same
      // interned string.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }

  @JvmStatic
  fun getPendingStrings(): Array<String?>? {
    return CheckLicense.pendingStrings
  }

  @JvmStatic
  fun setPendingStrings(value: Array<String?>?) {
    CheckLicense.pendingStrings = value
  }

}
