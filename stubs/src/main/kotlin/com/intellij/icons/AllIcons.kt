// Stand-in for the host's icon set (com.intellij.icons): written from the plug-in's calls alone.
package com.intellij.icons

import com.intellij.openapi.util.StandInIcon
import javax.swing.Icon

/**
 * Each field is a StandInIcon made from its own name, where the host loads an image for it.
 */
object AllIcons {
    object Actions {
        @JvmField
        val Profile: Icon = StandInIcon("AllIcons.Actions.Profile")

        @JvmField
        val EditSource: Icon = StandInIcon("AllIcons.Actions.EditSource")

        @JvmField
        val Execute: Icon = StandInIcon("AllIcons.Actions.Execute")

        @JvmField
        val MenuSaveall: Icon = StandInIcon("AllIcons.Actions.MenuSaveall")
    }

    object General {
        @JvmField
        val Filter: Icon = StandInIcon("AllIcons.General.Filter")

        @JvmField
        val BalloonWarning: Icon = StandInIcon("AllIcons.General.BalloonWarning")

        @JvmField
        val Error: Icon = StandInIcon("AllIcons.General.Error")

        @JvmField
        val Warning: Icon = StandInIcon("AllIcons.General.Warning")
    }

    object Nodes {
        @JvmField
        val Static: Icon = StandInIcon("AllIcons.Nodes.Static")
    }
}
