/*
 * Shows a gate in front of a component: until the license state is known it shows a gray waiting
 * message, if unlicensed it shows a message with trial and purchase buttons, and once licensed it
 * swaps in the real content for good. The views are built with the Kotlin UI DSL, split into small
 * panel, row and inner helpers that nest one another. Every user-visible text, help id and layout
 * constraint comes from decodeString, which reads from a pool that decodeChunks fills when the
 * file loads.
 */
package com.jetbrains.dotTrace

import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ClientProperty
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.jetbrains.dotProfiler.license.CheckLicense
import com.jetbrains.dotProfiler.license.CollectorProfilerActivationType
import com.jetbrains.dotProfiler.license.CollectorProfilerType
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import javax.swing.JComponent

// Per-character masks applied to the encoded string pool chunks.
private val CHUNK_MASK = intArrayOf(61, 21, 17, 16, 92, 121, 11)

// Substitution table picked by the first character of an encoded string.
private val KEY_TABLE = intArrayOf(
  64, 182, 181, 100, 237, 214, 27, 59, 211, 156, 251, 74, 219, 188, 179, 178,
  221, 19, 12, 167, 18, 17, 94, 52, 21, 55, 26, 145, 143, 148, 70, 212,
  203, 71, 131, 200, 218, 124, 117, 56, 97, 160, 151, 34, 161, 25, 67, 138,
  235, 23, 115, 249, 247, 33, 90, 20, 8, 16, 252, 40, 108, 240, 159, 234,
  103, 68, 245, 77, 99, 149, 180, 223, 166, 44, 142, 109, 162, 88, 192, 189,
  233, 232, 48, 230, 144, 13, 227, 69, 30, 6, 177, 43, 110, 163, 93, 250,
  126, 60, 75, 209, 11, 112, 152, 185, 154, 72, 122, 92, 45, 32, 29, 147,
  248, 215, 253, 84, 243, 7, 174, 139, 106, 66, 24, 51, 246, 207, 87, 239,
  83, 158, 208, 31, 201, 14, 35, 171, 196, 101, 194, 47, 114, 73, 150, 3,
  255, 129, 105, 62, 36, 190, 37, 22, 123, 172, 102, 119, 61, 204, 134, 95,
  226, 4, 153, 38, 169, 78, 132, 135, 140, 127, 195, 199, 231, 39, 86, 193,
  244, 116, 81, 57, 107, 217, 198, 241, 50, 42, 224, 216, 49, 164, 176, 184,
  76, 170, 9, 136, 128, 222, 202, 173, 80, 89, 191, 41, 157, 130, 254, 46,
  118, 15, 113, 197, 146, 104, 53, 121, 82, 63, 98, 186, 205, 236, 228, 206,
  28, 2, 183, 210, 225, 111, 175, 5, 220, 120, 238, 229, 91, 65, 79, 155,
  0, 125, 85, 10, 58, 1, 168, 213, 165, 133, 137, 54, 242, 96, 141, 187
)

// Encoded strings, split out of two length-prefixed blobs when the file class loads.
private val stringPool: Array<String?> = arrayOfNulls<String>(18).also { pool ->
  val count = decodeChunks("", 8, 15, pool, 0)
  // decodeChunks returns the next free pool index, so this second blob is appended right after the
  // first one's strings.
  decodeChunks("", 2, 99, pool, count)
}

/**
 * Holds decoded strings, indexed by the same slot as stringPool; a null entry means the string has
 * not been decoded yet.
 */
private val stringCache = arrayOfNulls<String>(18)

internal fun licensedContentWrapper(lifetime: Lifetime, content: JComponent): JComponent {
  val result = NonOpaquePanel()
  // Nested lifetime scoping the subscription, so it can end on its own without ending the caller's
  // lifetime.
  val def = lifetime.createNested()
  CheckLicense.updateLastIsLicensed()
  // The callback runs for each license value; every run replaces the panel's single child through
  // setContent.
  CheckLicense.getLastIsLicensedValue().advise(def) {licensed ->
    when {
      licensed == null -> setContent(result, createLicenseLoadingView())
      !licensed -> setContent(result, createNoLicenseView())
      else -> {
        setContent(result, content)
        // Ending the subscription after the first positive value keeps the real content in place
        // even if the license value changes later.
        def.terminate()
      }
    }
  }
  // Returned at once and filled in by the callback.
  return result
}

private fun createLicenseLoadingView(): DialogPanel {
  return panel { createLicenseLoadingViewPanel(this) }
}

private fun createNoLicenseView(): DialogPanel {
  return panel { createNoLicenseViewPanel(this) }
}

private fun createLicenseLoadingViewPanel(panel: Panel) {
  panel.row { createLicenseLoadingViewRow(this) }.resizableRow()
}

private fun createNoLicenseViewPanel(panel: Panel) {
  panel.row { createNoLicenseViewRow(this) }.resizableRow()
}

private fun createLicenseLoadingViewRow(row: Row) {
  row.panel { createLicenseLoadingViewInner(this) }.align(AlignY.CENTER)
}
private fun createNoLicenseViewRow(row: Row) {
  row.panel { createNoLicenseViewInner(this) }.align(AlignY.CENTER)
}

private fun createLicenseLoadingViewInner(panel: Panel) {
  panel.row { createLicenseLoadingText(this) }
  panel.row { createLicenseLoadingSubText(this) }
  // Shared with the no-license view so both offer the same help link.
  panel.learnMoreRow()
}

private fun createLicenseLoadingText(row: Row) {
  val message = SimpleColoredComponent()
  message.append(DotTraceBundle.message(decodeString(-1922010480 - -9023, -1922010480 - -10127, 33060736253355L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES)
  row.cell(message).align(AlignX.CENTER).customize(UnscaledGaps.EMPTY)
}

private fun createLicenseLoadingSubText(row: Row) {
  val message = SimpleColoredComponent()
  message.append(DotTraceBundle.message(decodeString(1144765380 - 61377, -1144634310 - 60928, 35808287057000L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES)
  row.cell(message).align(AlignX.CENTER).customize(UnscaledGaps.EMPTY)
}

private fun Panel.learnMoreRow(): Row {
  return row {
    link(DotTraceBundle.message(decodeString(939378690 - 29936, 939378690 - 19618, 31139452255096L.toInt()))) {
      // The link opens a help topic instead of a URL.
      HelpManager.getInstance().invokeHelp(decodeString(594009240 - 47724, -594009240 + 54396, 42872957504068L.toInt()))
    }.applyToComponent {
      setContextHelpIcon()
      // A non-focusable link stays out of keyboard focus order.
      isFocusable = false
    }.align(AlignX.CENTER)
  }
}

private fun createNoLicenseViewInner(panel: Panel) {
  panel.row { createNoLicenseText(this) }
  panel.learnMoreRow()
  panel.row { createNoLicenseButtons(this) }
}

private fun createNoLicenseText(row: Row) {
  val message = SimpleColoredComponent()
  message.append(DotTraceBundle.message(decodeString(-1426565880 + 41630, 1426565880 - 36730, 90051152764872L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES)
  row.cell(message).align(AlignX.CENTER).customize(UnscaledGaps.EMPTY)
}

private fun createNoLicenseButtons(row: Row) {
  row.panel { createNoLicenseButtonPanel(this) }.align(AlignX.CENTER)
}

private fun createNoLicenseButtonPanel(panel: Panel) {
  panel.row { createNoLicenseButtonRow(this) }
}

private fun createNoLicenseButtonRow(row: Row) {
  row.button(DotTraceBundle.message(decodeString(1639947840 - 47089, -1639947840 + 50618, 86463626530338L.toInt()))) {
    // The first button asks for a trial and the second for a purchase; both pass null and the
    // default profiler type.
    CheckLicense.requestLicense(null, CollectorProfilerActivationType.TRIAL, CollectorProfilerType.DEFAULT)
  }
  row.button(DotTraceBundle.message(decodeString(1639947840 - 47090, -1639947840 + 65510, 86463626530338L.toInt()))) {
    CheckLicense.requestLicense(null, CollectorProfilerActivationType.PURCHASE, CollectorProfilerType.DEFAULT)
  }.applyToComponent {
    // Marks the purchase button as the default-styled button so it stands out from the trial
    // button.
    ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }
}

private fun setContent(panel: NonOpaquePanel, newContent: Component) {
  panel.removeAll()
  // The constraint string comes from the pool, like every other literal here.
  panel.add(newContent, decodeString(-1699060410 - 55053, 1699060410 + 43101, 54544385549912L.toInt()))
  // rootPane is null while the panel is not yet in a window; revalidation is then skipped and
  // happens when the panel is added.
  panel.rootPane?.revalidate()
  panel.repaint()
}

// Splits a blob into chunks (each led by its length) and unmasks every chunk into the pool.
private fun decodeChunks(blob: String, firstLength: Int, key: Int, pool: Array<String?>, start: Int): Int {
  var count = start
  var length = firstLength
  var pos = 0
  while (true) {
    // A chunk running past the blob's end throws StringIndexOutOfBoundsException, so each length
    // prefix must fit the data left.
    val chars = blob.substring(pos, pos + length).toCharArray()
    for (i in chars.indices) {
      // The mask index restarts at 0 for each chunk; with key 8, the first char of each chunk is
      // XORed with 8 xor 61 = 53.
      chars[i] = (chars[i].code xor (key xor CHUNK_MASK[i % 7])).toChar()
    }
    pool[count++] = String(chars).intern()
    pos += length
    if (pos >= blob.length) {
      return count
    }
    // Each later chunk is preceded by one char whose code is its length, and it is skipped before
    // reading.
    length = blob[pos].code
    pos++
  }
}

// Decodes one pooled string on first use and caches it.
private fun decodeString(index: Int, seed: Int, key: Int): String {
  // Callers pass arguments that XOR to a slot from 0 to 17; any other slot throws on the array
  // access.
  val slot = (index xor key xor 0x2863) and 0xffff
  if (stringCache[slot] == null) {
    val chars = stringPool[slot]!!.toCharArray()
    // The first char's low byte selects the shift, so two strings with the same seed and key can
    // start from different states.
    val shift = KEY_TABLE[chars[0].code and 0xff]
    val mixed = seed xor key
    var even = (mixed and 0xff) - shift
    // Wraps into 0..255; with a low byte of 10 and a shift of 30, even becomes -20 + 256 = 236.
    if (even < 0) {
      even += 256
    }
    var odd = ((mixed and 0xffff) ushr 8) - shift
    if (odd < 0) {
      odd += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor even).toChar()
        // Rotates the 8-bit state right by 3 and folds in the decoded char, so each even position
        // depends on all earlier ones; a state of 1 rotates to 32.
        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (chars[i].code xor odd).toChar()
        // Odd positions keep their own state in the same way, starting from the second byte of
        // mixed.
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interning makes later lookups return the same String instance.
    stringCache[slot] = String(chars).intern()
  }
  return stringCache[slot]!!
}
