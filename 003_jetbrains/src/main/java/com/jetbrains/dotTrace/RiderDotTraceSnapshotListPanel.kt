/*
 * Shows profiler snapshots as a sortable table that is rebuilt from the backend's reactive
 * snapshots view model. buildContent subscribes to dotTraceHost.snapshotsView. Each time a view
 * model arrives, it clears contentPane, adds a disk-space warning control and a scrolled table,
 * and connects a BackendRowSorter that reports sort keys back to the view model. It then copies
 * the view model's item add and remove events into a ListTableModel. buildToolbar builds a toolbar
 * from registered actions and a toggle that writes the view model's filterBySolution flag; the
 * companion holds the column definitions and decodeString, which caches the UI strings passed to
 * DotTraceBundle.
 */
package com.jetbrains.dotTrace

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.ListTableModel
import com.jetbrains.rd.ui.bindable.views.listControl.BackendRowSorter
import com.jetbrains.rd.ui.bindable.views.utils.BeControlHost
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rider.model.DotTraceHost
import com.jetbrains.rider.model.DotTraceSnapshotListItem
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import icons.ReSharperIcons
import java.awt.BorderLayout
import java.util.ArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SortOrder
import javax.swing.SwingConstants

/**
 * The panel title comes from a bundle message whose key is produced by decodeString.
 */
class RiderDotTraceSnapshotListPanel(private val lifetime: Lifetime, project: Project) :
  RiderDotTracePanelBase(DotTraceBundle.message(decodeString(14417700 - 25744, 14417700 - 24018, 10290756055626L.toInt()))) {

  /**
   * The backend model for the solution; the panel reads the snapshots view and the disk management
   * toolbar from it.
   */
  private val dotTraceHost: DotTraceHost = project.solution.dotTraceHost

  /**
   * The same panel instance is returned by buildContent and cleared and refilled each time a new
   * view model arrives, so it always holds only the latest content.
   */
  private val contentPane = JPanel(BorderLayout())

  /**
   * The toggle has no state of its own; both methods read and write the flag on whichever view
   * model is current.
   */
  private val filterBySolution = object : DumbAwareToggleAction(DotTraceBundle.message(decodeString(14417700 - 25743, -14417700 - -24164, 10290756055626L.toInt())), DotTraceBundle.message(decodeString(14417700 - 25746, 14417700 - 857, 10290756055626L.toInt())), AllIcons.General.Filter) {
    // Reports unselected when there is no view model yet or the flag has no value.
    override fun isSelected(e: AnActionEvent): Boolean = dotTraceHost.snapshotsView.valueOrNull?.filterBySolution?.valueOrDefault(false) ?: false
    // Does nothing when no view model is present, so the click has no effect until the backend
    // provides one.
    override fun setSelected(e: AnActionEvent, state: Boolean) {
      dotTraceHost.snapshotsView.valueOrNull?.filterBySolution?.set(state)
    }
    // The update runs on a background thread, which is acceptable because isSelected only reads
    // reactive values.
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  }

  override fun buildContent(): JComponent {
    // view calls the block for each view model with a lifetime lt that ends when the next value
    // replaces it, so every binding below is tied to that view model.
    dotTraceHost.snapshotsView.view(lifetime) { lt, viewModel ->
      contentPane.removeAll()

      val diskSpaceWarning = BeControlHost()
      // The warning control can change size as the backend updates it, so the root pane is
      // revalidated to re-lay out the panel.
      diskSpaceWarning.bind(lt, dotTraceHost.diskManagementToolbar) {
        contentPane.rootPane?.revalidate()
      }
      contentPane.add(diskSpaceWarning, decodeString(745132950 - 8659, -745132950 - 361, 33510079977747L.toInt()))

      // The model starts empty with the first column (the temporary-snapshot icon column) sorted
      // descending; rows are filled only by the add and remove events below.
      val snapshotsModel = ListTableModel<DotTraceSnapshotListItem>(Columns, ArrayList(), 0, SortOrder.DESCENDING)

      val component = createSnapshotListTable(lt, snapshotsModel, viewModel.enclosingControlId, viewModel.resharperGroupId, viewModel.filterBySolution)
      val scrollPanel = JBScrollPane(component)
      scrollPanel.border = JBEmptyBorder(0)

      contentPane.add(scrollPanel, decodeString(745132950 - 8660, -745132950 - 6896, 33510079977747L.toInt()))
      // Column widths are sized to the panel's current size right after the table is added.
      component.recalculateColumnSizes(contentPane.size)

      // Sorting happens in the backend: the sorter reads viewToModelMap for row order, and changes
      // to the sort keys are sent back through viewModel.sortKeys.
      val sorter = BackendRowSorter(lt, snapshotsModel, ColumnIsSortable, viewModel.viewToModelMap) {
        viewModel.sortKeys.set(it)
      }
      component.rowSorter = sorter

      // List of items has changed (added or removed)
      var oldPath: String? = null
      // index is a model index, so conversions to view indices are needed whenever the table
      // selection is touched, because the sorter can reorder rows.
      viewModel.items.adviseAddRemove(lt) { addRemove, index, item ->
        when (addRemove) {
          AddRemove.Add -> {
            snapshotsModel.insertRow(index, item)
            // Restore the selection for a re-added item that was selected before its removal
            if (oldPath == item.path) {
              // The model index is converted after insertRow so the view index includes the row
              // just added.
              val viewIndex = component.convertRowIndexToView(index)
              component.setRowSelectionInterval(viewIndex, viewIndex)
            }
          }
          AddRemove.Remove -> {
            // The selection is checked before the row is removed, because removing it changes the
            // table's selection.
            val selected = component.isRowSelected(component.convertRowIndexToView(index))
            if (selected) {
              // This will remove the selection from the table. Need to reselect after the model updates
              oldPath = item.path
            }
            // For example, if the selected snapshot at index 3 is removed and later re-added with
            // the same path, the Add branch selects that row again.
            snapshotsModel.removeRow(index)
            // The selection is cleared explicitly, so no other row stays selected after the
            // removed one.
            if (selected) component.clearSelection()
          }
        }
      }
      // Revalidation is done once after all bindings are set up, so the new components get laid
      // out.
      contentPane.rootPane?.revalidate()
    }

    return contentPane
  }

  override fun buildToolbar(): JComponent {
    val group = DefaultActionGroup()
    // false creates a vertical toolbar; the place name is a decoded string.
    val toolbar = ActionManager.getInstance().createActionToolbar(decodeString(1832751810 - 21637, -1832751810 - -12542, 45717464635108L.toInt()), group, false)
    // Setting the target component makes the toolbar actions take their data context from the
    // content panel.
    toolbar.targetComponent = contentPane

    group.add(ActionManager.getInstance().getAction(decodeString(1832751810 - 21635, -1832751810 - -17531, 45717464635108L.toInt())))
    group.add(filterBySolution)
    // The third action is added only when the IDE runs in internal mode.
    if (ApplicationManager.getApplication().isInternal)
      group.add(ActionManager.getInstance().getAction(decodeString(1832751810 - 21650, 1832751810 - 9455, 45717464635108L.toInt())))

    return toolbar.component
  }

  companion object {
    private val encodedStrings: Array<String?> = loadEncodedStrings()
    /**
     * Each decodeString result is cached here by slot; it has as many slots as encodedStrings, so
     * a computed slot must fall in 0..26.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    /**
     * Shows an icon for temporary snapshots; it has an empty header and renders the isTemporary
     * flag.
     */
    private val Icon = SnapshotColumnInfo<DotTraceSnapshotListItem>("", { it.isTemporary }, null, IconCellRenderer(ReSharperIcons.DotProfiler.TempStorage, DotTraceBundle.message(decodeString(823381740 + 22, -823381740 - 3482, 109084402755530L.toInt()))))
    /**
     * The string columns pass { !it.fileDoesNotExist } as the third argument, a per-row condition
     * for snapshots whose file is present.
     */
    private val LastOpened = SnapshotColumnInfo.string<DotTraceSnapshotListItem>(DotTraceBundle.message(decodeString(823381740 + 23, 823381740 - 409, 109084402755530L.toInt())), null, { !it.fileDoesNotExist }, { it.dateString })
    private val Application = SnapshotColumnInfo.string<DotTraceSnapshotListItem>(DotTraceBundle.message(decodeString(823381740 + 20, 823381740 + 4769, 109084402755530L.toInt())), null, { !it.fileDoesNotExist }, { it.application })
    private val ProfilingType = SnapshotColumnInfo.string<DotTraceSnapshotListItem>(DotTraceBundle.message(decodeString(823381740 + 21, 823381740 + 1871, 109084402755530L.toInt())), null, { !it.fileDoesNotExist }, { it.snapshotType })
    /**
     * Size values are right-aligned so numbers line up in the column.
     */
    private val Size = SnapshotColumnInfo.string<DotTraceSnapshotListItem>(DotTraceBundle.message(decodeString(823381740 + 34, 823381740 - 10657, 109084402755530L.toInt())), { it.setHorizontalAlignment(SwingConstants.RIGHT) }, { !it.fileDoesNotExist }, { it.sizeString })
    /**
     * A column with an empty header and an empty value for every row.
     */
    private val FreeSpace = SnapshotColumnInfo<DotTraceSnapshotListItem>("", { "" }, null)
    private val FileDoesNotExist = SnapshotColumnInfo<DotTraceSnapshotListItem>("", { it.fileDoesNotExist }, null, IconCellRenderer(AllIcons.General.BalloonWarning, DotTraceBundle.message(decodeString(823381740 + 32, -823381740 - 8033, 109084402755530L.toInt()))))

    /**
     * The order of this array sets the table's column order and must match ColumnIsSortable entry
     * by entry.
     */
    private val Columns: Array<ColumnInfo<*, *>> = arrayOf(Icon, LastOpened, Application, ProfilingType, Size, FileDoesNotExist, FreeSpace)
    /**
     * Seven flags for seven columns; only the last column, FreeSpace, cannot be sorted.
     */
    private val ColumnIsSortable = arrayOf(true, true, true, true, true, true, false)

    // Splits the encoded string blobs into length-prefixed chunks and unmasks each chunk
    private fun loadEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(27)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = 8
      var offset = -1
      var seed = 23
      var secondBlob = false
      while (true) {
        // offset starts at -1 and is also incremented after each chunk, so this step skips the
        // one-character length prefix that comes before every chunk after the first.
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask depends on the character's position within its chunk modulo 7, combined with
          // the blob's seed (23 for the first blob, 93 for the second).
          chars[j] = (chars[j].code xor (seed xor chunkMask(j % 7))).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          // The character right after a chunk holds the next chunk's length as its char code.
          chunkLength = blob[offset].code
          continue
        }
        // The loop reads two blobs in sequence and returns after the second one ends.
        if (secondBlob) {
          return strings
        }
        blob = ""
        blobLength = "".length
        // The second blob has its own first-chunk length and seed.
        chunkLength = 14
        offset = -1
        seed = 93
        secondBlob = true
      }
    }

    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 46
      1 -> 63
      2 -> 62
      3 -> 93
      4 -> 44
      5 -> 125
      else -> 103
    }

    // Decodes a string constant from the encoded table and caches the result
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot is index xor seed xor 0x68dc, kept to its low 16 bits; the same three arguments
      // always reach the same cached entry.
      val slot = (index xor seed xor 0x68dc) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first encoded character's low byte, passed through substitution, sets the offset
        // that is subtracted from both starting keys.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = key xor seed
        // Even positions start from the low byte of key xor seed; for example, a low byte of 16
        // with a shift of 32 gives -16, which wraps to 240.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Odd positions start from the second byte of key xor seed and wrap into 0..255 in the
        // same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The 8-bit key is rotated right by 3 and then xored with the character just decoded,
            // so each key depends on the earlier decoded characters of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The string is interned and cached, so later calls with the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * The argument is masked to 0..255 by its caller; the table maps 0 to 254, and 255 falls
     * through to the else branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 212; 1 -> 198; 2 -> 18; 3 -> 177; 4 -> 145; 5 -> 123; 6 -> 62; 7 -> 185
      8 -> 10; 9 -> 106; 10 -> 109; 11 -> 32; 12 -> 7; 13 -> 63; 14 -> 144; 15 -> 40
      16 -> 131; 17 -> 199; 18 -> 11; 19 -> 253; 20 -> 55; 21 -> 164; 22 -> 225; 23 -> 229
      24 -> 254; 25 -> 230; 26 -> 51; 27 -> 17; 28 -> 67; 29 -> 13; 30 -> 28; 31 -> 49
      32 -> 218; 33 -> 35; 34 -> 172; 35 -> 98; 36 -> 139; 37 -> 110; 38 -> 129; 39 -> 213
      40 -> 41; 41 -> 202; 42 -> 84; 43 -> 46; 44 -> 76; 45 -> 150; 46 -> 12; 47 -> 56
      48 -> 78; 49 -> 89; 50 -> 20; 51 -> 184; 52 -> 97; 53 -> 66; 54 -> 157; 55 -> 152
      56 -> 159; 57 -> 237; 58 -> 107; 59 -> 241; 60 -> 74; 61 -> 125; 62 -> 186; 63 -> 24
      64 -> 160; 65 -> 72; 66 -> 196; 67 -> 108; 68 -> 208; 69 -> 182; 70 -> 232; 71 -> 1
      72 -> 235; 73 -> 220; 74 -> 214; 75 -> 223; 76 -> 189; 77 -> 23; 78 -> 194; 79 -> 47
      80 -> 38; 81 -> 219; 82 -> 77; 83 -> 183; 84 -> 193; 85 -> 167; 86 -> 112; 87 -> 113
      88 -> 99; 89 -> 191; 90 -> 187; 91 -> 68; 92 -> 133; 93 -> 224; 94 -> 243; 95 -> 138
      96 -> 27; 97 -> 158; 98 -> 81; 99 -> 149; 100 -> 234; 101 -> 82; 102 -> 115; 103 -> 209
      104 -> 137; 105 -> 192; 106 -> 90; 107 -> 207; 108 -> 61; 109 -> 19; 110 -> 53; 111 -> 132
      112 -> 118; 113 -> 180; 114 -> 245; 115 -> 22; 116 -> 127; 117 -> 226; 118 -> 117; 119 -> 204
      120 -> 33; 121 -> 102; 122 -> 25; 123 -> 231; 124 -> 227; 125 -> 60; 126 -> 206; 127 -> 242
      128 -> 216; 129 -> 135; 130 -> 8; 131 -> 114; 132 -> 210; 133 -> 15; 134 -> 136; 135 -> 165
      136 -> 255; 137 -> 93; 138 -> 48; 139 -> 178; 140 -> 104; 141 -> 211; 142 -> 228; 143 -> 238
      144 -> 217; 145 -> 2; 146 -> 174; 147 -> 240; 148 -> 71; 149 -> 34; 150 -> 156; 151 -> 14
      152 -> 87; 153 -> 52; 154 -> 3; 155 -> 95; 156 -> 69; 157 -> 205; 158 -> 96; 159 -> 163
      160 -> 173; 161 -> 111; 162 -> 103; 163 -> 92; 164 -> 222; 165 -> 57; 166 -> 105; 167 -> 39
      168 -> 166; 169 -> 201; 170 -> 151; 171 -> 197; 172 -> 91; 173 -> 42; 174 -> 130; 175 -> 6
      176 -> 128; 177 -> 233; 178 -> 134; 179 -> 162; 180 -> 171; 181 -> 251; 182 -> 54; 183 -> 249
      184 -> 248; 185 -> 21; 186 -> 169; 187 -> 154; 188 -> 116; 189 -> 190; 190 -> 203; 191 -> 59
      192 -> 101; 193 -> 26; 194 -> 161; 195 -> 65; 196 -> 247; 197 -> 155; 198 -> 147; 199 -> 200
      200 -> 58; 201 -> 176; 202 -> 236; 203 -> 83; 204 -> 250; 205 -> 188; 206 -> 252; 207 -> 50
      208 -> 140; 209 -> 143; 210 -> 239; 211 -> 179; 212 -> 244; 213 -> 141; 214 -> 148; 215 -> 4
      216 -> 29; 217 -> 170; 218 -> 86; 219 -> 153; 220 -> 16; 221 -> 70; 222 -> 44; 223 -> 36
      224 -> 100; 225 -> 181; 226 -> 5; 227 -> 45; 228 -> 64; 229 -> 221; 230 -> 30; 231 -> 246
      232 -> 126; 233 -> 73; 234 -> 195; 235 -> 0; 236 -> 121; 237 -> 142; 238 -> 175; 239 -> 88
      240 -> 168; 241 -> 122; 242 -> 146; 243 -> 85; 244 -> 119; 245 -> 215; 246 -> 80; 247 -> 94
      248 -> 120; 249 -> 75; 250 -> 9; 251 -> 31; 252 -> 43; 253 -> 124; 254 -> 79
      else -> 37
    }
  }
}
