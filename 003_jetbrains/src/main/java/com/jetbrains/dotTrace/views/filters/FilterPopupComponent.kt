/*
 * Shows a filter button whose visibility, label and tooltip follow the applied value of an
 * EnumFilterButton model, and sends clicks and resets back to that model. For the given lifetime,
 * the init block subscribes to appliedValue and caches a shortened label and a selected flag. The
 * FilterComponent overrides read these cached values. A click registers this component as a popup
 * anchor under a fresh key and fires that key through onClick.
 */
package com.jetbrains.dotTrace.views.filters

import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ui.FilterComponent
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.asNullable
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rider.model.EnumFilterButton
import com.jetbrains.rider.model.OnClick
import com.jetbrains.rider.services.popups.RiderPopupModelHost

class FilterPopupComponent(private val lifetime: Lifetime, private val viewModel: EnumFilterButton) : FilterComponent({ viewModel.name }) {
    companion object {
        const val MAX_VALUE_LENGTH = 30
    }

    private var value: String = ""
    private var isValueSelected: Boolean = false

    init {
        viewModel.appliedValue.advise(lifetime) {
            // The label keeps at most MAX_VALUE_LENGTH characters, so a 40-character text is cut
            // down with an ellipsis.
            value = StringUtil.shortenTextWithEllipsis(it.text, MAX_VALUE_LENGTH, 0, true)
            isValueSelected = it.isBold
            // The button is hidden only when the model shows no popup and the applied value is not
            // bold.
            isVisible = viewModel.showsPopup || isValueSelected
        }

        // Long applied values are shown in full as the tooltip instead of the model's tooltip
        viewModel.appliedValue.asNullable().compose(viewModel.tooltip) { appliedValue, tooltip ->
            val length = appliedValue?.text?.length ?: 0
            if (length > MAX_VALUE_LENGTH) appliedValue!!.text else tooltip }
            .advise(lifetime) { UIUtil.setTooltipRecursively(this, it) }

        var anchorCount = 0

        setShowPopupAction {
            val enabled = isEnabled && viewModel.showsPopup
            if (enabled) {
                val popup = RiderPopupModelHost.getInstance(viewModel.projectId.toProject())
                // The hash code plus a growing counter gives each click its own key, such as hash
                // followed by 0, then 1.
                val componentRef = "${hashCode()}${anchorCount++}"
                popup.registerAnchorComponent(componentRef, this)
                viewModel.onClick.fire(OnClick(componentRef))
            }
        }
    }

    // An unselected value reports the same empty text as getEmptyFilterValue.
    override fun getCurrentText() = if (isValueSelected) value else ""

    override fun getEmptyFilterValue() = ""

    override fun isValueSelected() = isValueSelected

    override fun installChangeListener(onChange: Runnable) {
        viewModel.appliedValue.advise(lifetime) { onChange.run() }
    }

    override fun createResetAction(): Runnable {
        // A reset fires onClick with a null anchor key instead of a registered one.
        return Runnable { viewModel.onClick.fire(OnClick(null)) }
    }
}
