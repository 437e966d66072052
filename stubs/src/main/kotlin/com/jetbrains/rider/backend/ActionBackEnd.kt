// Stand-in for the back end's actions: written from the plug-in's calls alone. It takes every action id it is sent
// as one it can perform, and records and prints the request instead of performing it.
package com.jetbrains.rider.backend

import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.jetbrains.rider.model.backendActionModel

class ActionBackEnd(project: ProjectImpl) {
    val requests = ArrayList<String>()

    init {
        val model = project.solution.backendActionModel
        model.update.set { true }
        model.perform.advise(project.lifetime) { id ->
            requests.add(id)
            Host.print("[back end] perform action '$id'")
        }
    }
}
