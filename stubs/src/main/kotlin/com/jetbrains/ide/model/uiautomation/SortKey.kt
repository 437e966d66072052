// Stand-in for the host's back-end list sorting (com.jetbrains.ide.model.uiautomation): written from the plug-in's calls alone.
package com.jetbrains.ide.model.uiautomation

/** A column of a back-end list and the direction to sort it in. */
data class SortKey(val column: Int, val ascending: Boolean)
