/*
 * Wraps a component so it appears only once the license check reports a licensed state. While the
 * value is null it shows a loading view, and while it is false it shows a no-license view with
 * license-request buttons. licensedContentWrapper subscribes to the license value and swaps views
 * through setContent, which keeps a single child in a non-opaque panel. All visible texts and the
 * help topic come from decryptString, which decodes entries of a shared string table on first use
 * and caches them by slot.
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

// Masked string table, built from two blocks of length-prefixed entries
private val encryptedStrings: Array<String?> = loadEncryptedStrings()
/**
 * Cache parallel to encryptedStrings; a slot stays null until decryptString first decodes that
 * entry.
 */
private val decryptedStrings: Array<String?> = arrayOfNulls(18)

// Per-entry key offsets, selected by the low byte of an entry's first char
private val stringKeyTable = intArrayOf(
  33, 76, 127, 219, 207, 176, 39, 224, 190, 227,
  47, 11, 35, 0, 71, 63, 117, 197, 153, 166,
  116, 188, 151, 167, 58, 254, 165, 95, 203, 141,
  215, 55, 139, 172, 15, 206, 191, 101, 17, 195,
  34, 146, 1, 36, 192, 97, 111, 182, 209, 229,
  103, 233, 29, 121, 69, 242, 56, 196, 106, 42,
  230, 67, 98, 237, 236, 86, 112, 119, 253, 49,
  222, 160, 129, 199, 50, 83, 26, 150, 211, 174,
  135, 25, 220, 115, 149, 171, 57, 158, 89, 208,
  7, 142, 241, 175, 140, 164, 247, 231, 109, 170,
  204, 154, 155, 93, 223, 217, 22, 169, 238, 105,
  94, 134, 226, 181, 214, 110, 62, 100, 184, 40,
  177, 125, 163, 251, 77, 32, 180, 131, 2, 168,
  88, 152, 28, 84, 137, 27, 144, 202, 51, 70,
  145, 96, 128, 216, 200, 118, 143, 201, 16, 179,
  45, 72, 255, 65, 19, 81, 249, 113, 61, 232,
  185, 60, 210, 213, 13, 240, 239, 44, 87, 218,
  54, 66, 132, 161, 186, 3, 12, 38, 133, 30,
  82, 31, 20, 120, 221, 194, 85, 156, 136, 122,
  23, 5, 183, 243, 78, 14, 52, 198, 147, 235,
  244, 246, 9, 75, 108, 225, 159, 173, 91, 41,
  4, 205, 46, 250, 114, 92, 187, 6, 193, 162,
  228, 24, 73, 8, 59, 68, 21, 10, 189, 64,
  157, 123, 124, 107, 148, 90, 126, 53, 99, 48,
  138, 79, 102, 245, 248, 80, 43, 104, 234, 252,
  178, 212, 37, 130, 74, 18,
)

/**
 * If a part of functionality requires a license, it may wrap content with this function.
 */
fun licensedContentWrapper(lifetime: Lifetime, content: JComponent): JComponent {
  val target = NonOpaquePanel()
  // A nested lifetime lets the subscription below be ended on its own once content is shown, while
  // still ending with the caller's lifetime.
  val licenseState = lifetime.createNested()
  // Asks for the license state to be refreshed before subscribing to its last known value.
  CheckLicense.updateLastIsLicensed()
  // There are three states: null means not yet known and shows the loading view, false shows the
  // no-license view, and true installs the real content.
  CheckLicense.getLastIsLicensedValue().advise(licenseState) { isLicensed ->
    if (isLicensed == null) {
      setContent(target, createLicenseLoadingView())
    } else if (isLicensed == false) {
      setContent(target, createNoLicenseView())
    } else {
      setContent(target, content)
      // Terminating ends this subscription, so once licensed content is shown, later license
      // changes no longer replace it.
      licenseState.terminate()
    }
  }
  return target
}

private fun createLicenseLoadingView(): DialogPanel =
  panel {
    row {
      panel {
        row {
          cell(SimpleColoredComponent().apply { this.append(DotTraceBundle.message(decryptString(-1532339370 - -4100, -1532339370 - 12447, 20030195110528L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES) })
            .align(AlignX.CENTER)
            .customize(UnscaledGaps.EMPTY)
        }
        row {
          cell(SimpleColoredComponent().apply { this.append(DotTraceBundle.message(decryptString(-1394322660 - -50270, -1394191590 + -62832, 44992683142818L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES) })
            .align(AlignX.CENTER)
            .customize(UnscaledGaps.EMPTY)
        }
        learnMoreRow()
      }.align(AlignY.CENTER)
    }.resizableRow()
  }

/**
 * Adds a centered link that opens a help topic; the link gets the context-help icon and is kept
 * out of keyboard focus traversal.
 */
private fun Panel.learnMoreRow(): Row =
  row {
    link(DotTraceBundle.message(decryptString(-1236907590 - -869, 1236907590 + 16207, 130728977642701L.toInt()))) {
      HelpManager.getInstance().invokeHelp(decryptString(-1686739830 - -11592, -1686739830 - -24681, 123452853250054L.toInt()))
    }.applyToComponent {
      setContextHelpIcon()
      isFocusable = false
    }.align(AlignX.CENTER)
  }

/**
 * Uses the same centered layout as the loading view, plus two buttons that request a license with
 * opposite activation types and different profiler types.
 */
private fun createNoLicenseView(): DialogPanel =
  panel {
    row {
      panel {
        row {
          cell(SimpleColoredComponent().apply { this.append(DotTraceBundle.message(decryptString(-1680448470 - -12514, -1680448470 - -33976, 78128069668063L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES) })
            .align(AlignX.CENTER)
            .customize(UnscaledGaps.EMPTY)
        }
        learnMoreRow()
        row {
          panel {
            row {
              button(DotTraceBundle.message(decryptString(1727633670 - 38774, -1727633670 - -35329, 122983821178974L.toInt()))) {
                CheckLicense.requestLicense(null, CollectorProfilerActivationType.DISABLE_ALL_PROFILERS, CollectorProfilerType.JETBRAINS_PROFILER)
              }
              button(DotTraceBundle.message(decryptString(1727633670 - 38773, 1727633670 - 29546, 122983821178974L.toInt()))) {
                CheckLicense.requestLicense(null, CollectorProfilerActivationType.ENABLE_ALL_PROFILERS, CollectorProfilerType.YOURKIT_PROFILER)
              }.applyToComponent {
                // This client property makes the Darcula button UI paint the second button in the
                // default style.
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
              }
            }
          }.align(AlignX.CENTER)
        }
      }.align(AlignY.CENTER)
    }.resizableRow()
  }

private fun setContent(panel: NonOpaquePanel, newContent: Component) {
  // Only one child is kept: removing first means each state change replaces the previous view
  // rather than stacking views.
  panel.removeAll()
  panel.add(newContent, decryptString(1010549700 + 14405, 1010549700 - 4544, 116858480723413L.toInt()))
  // The root pane is null until the panel is attached to a window, so the ?. call skips relayout
  // then; repaint still runs.
  panel.rootPane?.revalidate()
  panel.repaint()
}

/**
 * Fills the 18-entry table from two blocks; the second block starts at the index where the first
 * stopped, so entries keep one continuous numbering.
 */
private fun loadEncryptedStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(18)
  val count = unpackBlock("", 8, 120, strings, 0)
  unpackBlock("", 36, 45, strings, count)
  return strings
}

// Reads entries of a block into the table; every entry after the first is preceded by its length
private fun unpackBlock(data: String, firstLength: Int, xorKey: Int, target: Array<String?>, start: Int): Int {
  var count = start
  var length = firstLength
  var position = 0
  while (true) {
    target[count++] = unmask(data.substring(position, position + length), xorKey)
    position += length
    if (position >= data.length) {
      return count
    }
    // The char after an entry is read as the next entry's length; for example, a char with code 5
    // means the next five chars form one entry.
    length = data[position].code
    position++
  }
}

/**
 * XORs each char with xorKey combined with one of seven offsets chosen by index modulo 7, so index
 * 7 reuses the offset of index 0; the result is interned.
 */
private fun unmask(text: String, xorKey: Int): String {
  val chars = text.toCharArray()
  var index = 0
  do {
    val offset = when (index % 7) {
      0 -> 12
      1 -> 84
      2 -> 98
      3 -> 28
      4 -> 24
      5 -> 54
      else -> 105
    }
    chars[index] = (chars[index].code xor (xorKey xor offset)).toChar()
    index++
  } while (index < chars.size)
  return String(chars).intern()
}

// Decodes and caches the table entry picked by the given keys
private fun decryptString(index: Int, seed: Int, key: Int): String {
  // The low 16 bits of index xor key xor 0x79de select the slot, which must land within 0..17 for
  // both arrays.
  val slot = (index xor key xor 0x79de) and 0xffff
  val cached = decryptedStrings[slot]
  if (cached != null) {
    return cached
  }
  val chars = encryptedStrings[slot]!!.toCharArray()
  // The first encoded char's low byte picks a value from the 256-entry key table, and that value
  // is subtracted from both starting keys.
  val tableKey = stringKeyTable[chars[0].code and 0xff]
  val mixed = seed xor key
  // Even positions start from the low byte of seed xor key, odd positions from its second byte;
  // for example, low byte 10 with table value 33 gives -23, which wraps to 233.
  var evenKey = (mixed and 0xff) - tableKey
  if (evenKey < 0) {
    evenKey += 256
  }
  var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
  if (oddKey < 0) {
    oddKey += 256
  }
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      // Each key is rotated right by three bits within a byte and mixed with the char just
      // decoded, so every char's key depends on the chars before it; for example, key 1 rotates to
      // 32 before that mix.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    } else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val result = String(chars).intern()
  // The result is stored so that later calls landing on the same slot return the cached string
  // without decoding again.
  decryptedStrings[slot] = result
  return result
}
