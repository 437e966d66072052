// Stand-in for the host's icon loading (com.intellij.openapi.util): written from the plug-in's calls alone.
// Icons are not drawn: an icon is its resource path, checked to exist in the caller's class loader.
package com.intellij.openapi.util

import com.intellij.standin.Host
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

open class StandInIcon(val name: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = name
}

object IconLoader {
    private val walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)

    @JvmStatic
    fun getIcon(path: String): Icon = getIcon(path, walker.callerClass.classLoader)

    @JvmStatic
    fun getIcon(path: String, loader: ClassLoader): Icon {
        if (loader.getResource(path.removePrefix("/")) == null) Host.print("[log error] icon not found: $path")
        return StandInIcon(path)
    }

    @JvmStatic
    fun getDisabledIcon(icon: Icon): Icon = StandInIcon("disabled($icon)")
}

object SystemInfo {
    private val osName = System.getProperty("os.name").lowercase()

    @JvmField
    val isWindows = osName.startsWith("windows")

    @JvmField
    val isMac = osName.startsWith("mac")

    @JvmField
    val isLinux = osName.startsWith("linux")
}
