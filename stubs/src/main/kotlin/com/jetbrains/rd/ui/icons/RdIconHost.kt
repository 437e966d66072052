// Stand-in for the host's icon models (com.jetbrains.rd.ui.icons, com.jetbrains.rd.ide.model): written from the plug-in's calls alone.
package com.jetbrains.rd.ui.icons

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.StandInIcon
import com.jetbrains.rd.ide.model.IconModel
import javax.swing.Icon

class RdIconHost {
    /** The back end's icon under its id; a model without an id has no IDE icon. */
    fun toIdeaIcon(model: IconModel): Icon? = if (model.id.isEmpty()) null else StandInIcon("backend:${model.id}")

    companion object {
        private val instance = RdIconHost()

        @JvmStatic
        fun getInstance(project: Project) = instance
    }
}

fun IconModel.fromModel(): Icon? = RdIconHost().toIdeaIcon(this)
