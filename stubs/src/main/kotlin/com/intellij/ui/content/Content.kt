// Stand-in for the host's tool window contents (com.intellij.ui.content): written from the plug-in's calls alone.
package com.intellij.ui.content

import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent

class Content(val component: JComponent?, var displayName: String?, val isLockable: Boolean) : UserDataHolderBase() {
    var tabName: String? = displayName
    var isCloseable = true
}

class ContentManager {
    private val items = ArrayList<Content>()

    val contents: Array<Content> get() = items.toTypedArray()
    val contentCount: Int get() = items.size
    var selectedContent: Content? = null
        private set

    fun addContent(content: Content) {
        items.add(content)
        if (selectedContent == null) selectedContent = content
    }

    /**
     * The dispose argument is ignored here, while the host's content manager disposes the removed
     * content when it is true.
     */
    fun removeContent(content: Content, dispose: Boolean): Boolean = items.remove(content).also {
        if (selectedContent == content) selectedContent = items.firstOrNull()
    }

    fun setSelectedContent(content: Content) {
        selectedContent = content
    }

    fun findContent(displayName: String?): Content? = items.firstOrNull { it.displayName == displayName }

    val factory: ContentFactory get() = ContentFactory.getInstance()
}

class ContentFactory {
    fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean) = Content(component, displayName, isLockable)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
