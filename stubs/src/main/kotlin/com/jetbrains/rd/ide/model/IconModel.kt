// Stand-in for the host's icon models (com.jetbrains.rd.ide.model): written from the plug-in's calls alone.
package com.jetbrains.rd.ide.model

open class IconModel(val id: String) {
    override fun equals(other: Any?) = other is IconModel && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id
}
