// Stand-in for the host's popups that the back end shows (com.jetbrains.rider.services.popups): written from the plug-in's calls alone.
// The front end registers the components that popups may be anchored at; the back end shows a popup of values at
// one of them, and hears of the value chosen from the start's queued pick: answer.
package com.jetbrains.rider.services.popups

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.BaseListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.standin.Host
import com.intellij.standin.StandInPopup
import javax.swing.JComponent

class RiderPopupModelHost(private val project: Project) {
    private val anchors = HashMap<String, JComponent>()

    fun registerAnchorComponent(ref: String, component: JComponent) {
        anchors[ref] = component
    }

    /** Shows the values at the anchor [ref]; false when nothing registered that anchor. */
    fun showPopup(ref: String, title: String, values: List<String>, onChosen: (String) -> Unit): Boolean {
        val anchor = anchors[ref] ?: return false.also { Host.print("[popup] no component is registered as anchor '$ref'") }
        StandInPopup(object : BaseListPopupStep<String>("$title (at ${anchor.javaClass.simpleName})", values) {
            override fun onChosen(selectedValue: String, finalChoice: Boolean): PopupStep<*>? {
                onChosen(selectedValue)
                return PopupStep.FINAL_CHOICE
            }
        }).showInFocusCenter()
        return true
    }

    companion object {
        fun getInstance(project: Project): RiderPopupModelHost = project.getService(RiderPopupModelHost::class.java)
    }
}
