// Stand-in for the back end's side of the wire (com.jetbrains.rider.model): written from the plug-in's calls alone.
// A filter of a list whose values the back end offers in a popup.
package com.jetbrains.rider.model

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.ISignal

/** The project a model belongs to; the stand-in's wire carries the project itself. */
class ProjectId(internal val project: Project)

/** The value a filter applies, bold while it narrows the list. */
class FilterValue(val text: String, val isBold: Boolean)

/** A click on a filter: with the anchor the popup is to be shown at, or null to reset the filter. */
class OnClick(val ref: String?)

/** A filter of a list named [name]; a click asks the back end for its popup of values (when it shows one) or resets it. */
class EnumFilterButton(
    val name: String,
    val appliedValue: IPropertyView<FilterValue>,
    val tooltip: IPropertyView<String?>,
    val showsPopup: Boolean,
    val projectId: ProjectId,
    val onClick: ISignal<OnClick>
)
