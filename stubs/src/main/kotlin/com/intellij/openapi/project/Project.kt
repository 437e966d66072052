// Stand-in for the host's project API (com.intellij.openapi.project): written from the plug-in's calls alone.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.MessageBus
import javax.swing.Icon

interface Project : ComponentManager, com.intellij.openapi.util.UserDataHolder {
    /**
     * Fixed false unless overridden; the host's default project answers true.
     */
    val isDefault: Boolean get() = false
    val name: String
    val basePath: String?
    val isDisposed: Boolean
    val messageBus: MessageBus
}

interface DumbAware

abstract class DumbAwareAction(text: String?, description: String?, icon: Icon?) : AnAction(text, description, icon), DumbAware {
    constructor() : this(null, null, null)
    constructor(text: String?) : this(text, null, null)
}
