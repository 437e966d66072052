/*
 * Shows the profiler's snapshot list as a sortable table in a panel, kept in step with a reactive
 * snapshots view from the solution model. Each time that view changes, buildContent clears the
 * shared content pane and fills it with a disk-management toolbar and a fresh table. The table is
 * then fed by add/remove events from the view's items, and the user's sort keys are written back
 * to the view. buildToolbar adds actions, including a filter toggle that reads and writes the
 * current view's filterBySolution flag. The companion turns encoded entries into the UI strings
 * and defines the column set.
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
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.ListTableModel
import com.jetbrains.ide.model.uiautomation.SortKey
import com.jetbrains.rd.ui.bindable.views.listControl.BackendRowSorter
import com.jetbrains.rd.ui.bindable.views.utils.BeControlHost
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rider.model.DotTraceSnapshotListItem
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import icons.ReSharperIcons
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SortOrder
import javax.swing.SwingConstants

/**
 * The title passed to the base panel comes from a bundle message whose key is decoded at
 * construction, so the companion's string tables must already be loaded by then.
 */
class RiderDotTraceSnapshotListPanel(private val lifetime: Lifetime, project: Project) :
    RiderDotTracePanelBase(
        DotTraceBundle.message(
            decryptString(-1467721860 - 6628, 1467721860 - 10335, 106462181617686L.toInt())
        )
    ) {
    private val dotTraceHost = project.solution.dotTraceHost
    /**
     * This one pane is built once and refilled on every view change; buildToolbar also uses it as
     * the target of its actions.
     */
    private val contentPane = JPanel(BorderLayout())

    override fun buildContent(): JComponent {
        // view runs the block for each value of snapshotsView, and lt ends when that value is
        // replaced, so bindings and listeners from the previous table stop instead of piling up.
        dotTraceHost.snapshotsView.view(lifetime) { lt, snapshotsView ->
            contentPane.removeAll()
            val toolbar = BeControlHost()
            toolbar.bind(lt, dotTraceHost.diskManagementToolbar) {
                // rootPane is null until the panel sits in a window, so revalidation is skipped
                // before then.
                contentPane.rootPane?.revalidate()
            }


            contentPane.add(
                toolbar,
                decryptString(-1373613600 + 59257, -1373613600 + 64385, 98151514076377L.toInt())
            )

            // The model starts empty, with column 0 marked as sorted in descending order; rows
            // arrive only through the add/remove listener below.
            val list = ListTableModel<DotTraceSnapshotListItem>(Columns, mutableListOf(), 0, SortOrder.DESCENDING)
            val table = createSnapshotListTable(
                lt,
                list,
                snapshotsView.enclosingControlId,
                snapshotsView.resharperGroupId,
                snapshotsView.filterBySolution
            )

            val scrollPane = JBScrollPane(table)
            scrollPane.border = JBEmptyBorder(0)
            contentPane.add(
                scrollPane,
                decryptString(-1373613600 + 59256, -1373613600 + 56007, 98151514076377L.toInt())
            )
            // Column widths are computed from the pane's size at the moment of the rebuild.
            table.recalculateColumnSizes(contentPane.size)
            // The sorter gets the view's viewToModelMap and the per-column sortable flags; any
            // sort the user picks is stored into snapshotsView.sortKeys.
            table.rowSorter =
                BackendRowSorter(lt, list, ColumnIsSortable, snapshotsView.viewToModelMap) { sortKeys: Array<SortKey> ->
                    snapshotsView.sortKeys.set(sortKeys)
                }

            // path of a removed snapshot that was selected, so the selection comes back when it is re-added
            var snapshotPathToRestoreSelection: String? = null
            // Index i is always a model index, so it is converted to a view index before the
            // table's selection is read or set.
            val snapshotsListener: (AddRemove, Int, DotTraceSnapshotListItem) -> Unit = { addRemove, i, item ->
                when (addRemove) {
                    AddRemove.Add -> {
                        list.insertRow(i, item)
                        // The remembered path is not cleared here, so a later add with the same
                        // path selects its row again until another selected row is removed.
                        if (snapshotPathToRestoreSelection == item.path) {
                            val viewIndex = table.convertRowIndexToView(i)
                            table.setRowSelectionInterval(viewIndex, viewIndex)
                        }
                    }

                    AddRemove.Remove -> {
                        // Selection is checked before removeRow, because after the removal the
                        // same index may point at a different row.
                        val selected = table.isRowSelected(table.convertRowIndexToView(i))
                        if (selected) {
                            snapshotPathToRestoreSelection = item.path
                        }
                        list.removeRow(i)
                        // Example: the selected item at model index 3 is removed and its path is
                        // remembered; if it is later re-added at index 0, the row at view index
                        // convertRowIndexToView(0) is selected.
                        if (selected) table.clearSelection()
                    }
                }
            }
            // The listener is tied to lt, so it stops receiving events once this view is replaced.
            snapshotsView.items.adviseAddRemove(
                lt,
                snapshotsListener
            )

            contentPane.rootPane?.revalidate()
        }
        // The same pane is returned every time; later view changes rebuild its children in place.
        return contentPane
    }

    /**
     * The toggle has no state of its own: it reflects and sets the filterBySolution flag of
     * whatever snapshots view is current.
     */
    private val filterBySolution = object : DumbAwareToggleAction(
        DotTraceBundle.message(decryptString(-1467721860 - 6627, -1467721860 + 2220, 106462181617686L.toInt())),
        DotTraceBundle.message(decryptString(-1467721860 - 6622, 1467721860 - 7307, 106462181617686L.toInt())),
        AllIcons.General.Filter
    ) {
        override fun isSelected(e: AnActionEvent): Boolean {
            // Reads false when there is no view or the flag has no value.
            return dotTraceHost.snapshotsView.valueOrNull?.filterBySolution?.valueOrDefault(false) ?: false
        }

        override fun setSelected(e: AnActionEvent, state: Boolean) {
            // Does nothing while there is no current view.
            dotTraceHost.snapshotsView.valueOrNull?.filterBySolution?.set(state)
        }

        override fun getActionUpdateThread(): ActionUpdateThread {
            // Updates run on a background thread, where isSelected reads the reactive property.
            return ActionUpdateThread.BGT
        }
    }

    override fun buildToolbar(): JComponent {
        val group = DefaultActionGroup()

        // The final false makes the toolbar vertical.
        val toolbar = ActionManager.getInstance().createActionToolbar(
            decryptString(-1934593200 + 44512, -1934593200 + 39367, 31694924115129L.toInt()),
            group,
            false
        )
        // Actions take their data context from the content pane.
        toolbar.targetComponent = contentPane

        group.add(
            ActionManager.getInstance()
                .getAction(decryptString(-1934593200 + 44514, -1934593200 + 64541, 31694924115129L.toInt()))
        )
        group.add(filterBySolution)
        // The third action is added only when the application runs in internal mode.
        if (ApplicationManager.getApplication().isInternal)
            group.add(
                ActionManager.getInstance()
                    .getAction(decryptString(-1934593200 + 44525, -1934593200 + 37077, 31694924115129L.toInt()))
            )
        return toolbar.component
    }

    companion object {
        /**
         * Its seven values are cycled by character position (j % 7) while the packed blocks are
         * unpacked.
         */
        private val STRING_BLOCK_MASK = intArrayOf(15, 83, 112, 22, 16, 79, 109)

        /**
         * There are exactly 256 entries, so indexing with a character's low byte (and 0xff) always
         * stays in range.
         */
        private val STRING_KEY_OFFSETS = intArrayOf(
            104, 54, 217, 90, 57, 134, 52, 127, 231, 247,
            176, 2, 88, 17, 32, 21, 79, 18, 92, 51,
            82, 193, 93, 115, 224, 46, 76, 236, 98, 177,
            80, 3, 64, 216, 201, 135, 242, 186, 99, 22,
            45, 28, 77, 119, 37, 13, 110, 226, 20, 233,
            237, 43, 248, 243, 14, 130, 225, 232, 29, 229,
            182, 73, 239, 107, 117, 206, 44, 185, 47, 250,
            158, 65, 118, 175, 180, 55, 103, 195, 209, 41,
            205, 8, 123, 35, 173, 131, 34, 26, 61, 111,
            153, 197, 143, 147, 49, 100, 199, 241, 9, 142,
            184, 157, 112, 144, 234, 124, 128, 86, 198, 252,
            210, 207, 223, 16, 139, 60, 125, 12, 108, 161,
            50, 30, 121, 151, 214, 146, 165, 97, 74, 249,
            208, 240, 87, 23, 70, 155, 6, 228, 126, 166,
            78, 1, 212, 63, 120, 7, 106, 162, 171, 66,
            39, 167, 181, 164, 170, 62, 89, 221, 149, 159,
            245, 33, 38, 19, 132, 145, 114, 196, 246, 58,
            42, 137, 204, 253, 71, 156, 101, 91, 85, 24,
            188, 95, 178, 255, 230, 203, 83, 148, 27, 81,
            102, 189, 219, 75, 191, 215, 200, 168, 211, 222,
            56, 10, 160, 113, 116, 109, 163, 138, 72, 31,
            84, 59, 218, 190, 136, 48, 122, 4, 25, 53,
            154, 40, 140, 202, 129, 244, 179, 68, 220, 133,
            141, 235, 194, 67, 213, 15, 187, 105, 172, 150,
            5, 11, 94, 183, 174, 251, 69, 152, 192, 169,
            0, 254, 36, 96, 227, 238
        )

        /**
         * Declaration order matters in the companion: STRING_BLOCK_MASK must be set before this
         * call, and both tables must exist before the column fields below call decryptString.
         */
        private val encryptedStrings: Array<String?> = loadEncryptedStrings()
        /**
         * The cache is filled lazily, one entry per decoded index.
         */
        private val decryptedStrings = arrayOfNulls<String>(27)

        // Unpacks the string table: every entry after the first of a block is prefixed by its length.
        private fun loadEncryptedStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(27)
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(8, 14)
            val blockKeys = intArrayOf(113, 68)
            for (block in blocks.indices) {
                val packed = blocks[block]
                var length = firstLengths[block]
                var pos = 0
                while (true) {
                    val chars = packed.substring(pos, pos + length).toCharArray()
                    for (j in chars.indices) {
                        // Each block uses its own key, combined with the cycling mask, so the same
                        // character decodes differently in each block and at each position.
                        chars[j] = (chars[j].code xor (blockKeys[block] xor STRING_BLOCK_MASK[j % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    pos += length
                    if (pos >= packed.length) break
                    length = packed[pos].code
                    pos++
                }
            }
            return strings
        }

        // Decodes one entry of the string table and caches it.
        private fun decryptString(selector: Int, seed: Int, key: Int): String {
            // The table index comes from the selector and key alone, while the seed only affects
            // the character keys; the result must fall below 27, the size of both tables.
            val index = (selector xor key xor 0x4d8c) and 0xffff
            // A cached entry is returned at once, so each index is decoded only once.
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
            // The first encoded character chooses the offset that is subtracted from both starting
            // keys.
            val offset = STRING_KEY_OFFSETS[chars[0].code and 0xff]
            val mixed = seed xor key
            var evenKey = (mixed and 0xff) - offset
            // Wraps into 0..255; for example, a low byte of 10 with an offset of 20 gives -10,
            // which becomes 246.
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) oddKey += 256
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // The key rotates right by 3 within 8 bits and then mixes in the decoded
                    // character; for example, a key of 1 rotates to 32 before that XOR. Each
                    // character therefore depends on all earlier characters of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decrypted = String(chars).intern()
            decryptedStrings[index] = decrypted
            return decrypted
        }

        /**
         * An icon column showing the temporary-storage icon for items whose isTemporary is true.
         */
        private val Icon = SnapshotColumnInfo(
            "",
            { it: DotTraceSnapshotListItem -> it.isTemporary },
            null,
            IconCellRenderer(
                ReSharperIcons.DotProfiler.TempStorage,
                DotTraceBundle.message(decryptString(-722326770 - 48715, 722457840 - 59559, 91134188659035L.toInt()))
            )
        )
        /**
         * The text columns are shown as disabled for items whose file no longer exists.
         */
        private val LastOpened: SnapshotColumnInfo<DotTraceSnapshotListItem> = SnapshotColumnInfo.string(
            DotTraceBundle.message(decryptString(-722326770 - 48716, 722326770 + 63374, 91134188659035L.toInt())),
            isEnabledSelector = { !it.fileDoesNotExist },
            selectorForColoredText = { it.dateString })
        private val Application: SnapshotColumnInfo<DotTraceSnapshotListItem> = SnapshotColumnInfo.string(
            DotTraceBundle.message(decryptString(-722326770 - 48717, 722326770 + 54570, 91134188659035L.toInt())),
            isEnabledSelector = { !it.fileDoesNotExist },
            selectorForColoredText = { it.application })
        private val ProfilingType: SnapshotColumnInfo<DotTraceSnapshotListItem> = SnapshotColumnInfo.string(
            DotTraceBundle.message(decryptString(-722326770 - 48718, 722457840 - 57914, 91134188659035L.toInt())),
            isEnabledSelector = { !it.fileDoesNotExist },
            selectorForColoredText = { it.snapshotType })
        /**
         * Size text is right-aligned.
         */
        private val Size: SnapshotColumnInfo<DotTraceSnapshotListItem> = SnapshotColumnInfo.string(
            DotTraceBundle.message(decryptString(-722326770 - 48703, 722326770 + 60489, 91134188659035L.toInt())),
            setUpSnapshotTableCellRenderer = { r -> r.horizontalAlignment = SwingConstants.RIGHT },
            isEnabledSelector = { !it.fileDoesNotExist },
            selectorForColoredText = { it.sizeString })
        /**
         * An empty, unsortable trailing column with an empty header and empty values.
         */
        private val FreeSpace =
            SnapshotColumnInfo("", { _: DotTraceSnapshotListItem -> "" }, null)
        /**
         * Shows a warning icon for items whose file is missing.
         */
        private val FileDoesNotExist = SnapshotColumnInfo(
            "",
            { it: DotTraceSnapshotListItem -> it.fileDoesNotExist },
            null,
            IconCellRenderer(
                AllIcons.General.BalloonWarning,
                DotTraceBundle.message(decryptString(-722326770 - 48705, -722326770 - 50724, 91134188659035L.toInt()))
            )
        )


        /**
         * The position of each column here is its model column index, so ColumnIsSortable must
         * stay in the same order and have the same length.
         */
        private val Columns = arrayOf(
            Icon,
            LastOpened,
            Application,
            ProfilingType,
            Size,
            FileDoesNotExist,
            FreeSpace
        )
        /**
         * Seven flags match the seven columns; only the last one, FreeSpace, cannot be sorted.
         */
        private val ColumnIsSortable = arrayOf(true, true, true, true, true, true, false)
    }
}
