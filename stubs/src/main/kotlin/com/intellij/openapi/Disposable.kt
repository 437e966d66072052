// Stand-in for the host's disposables (com.intellij.openapi): written from the plug-in's calls alone.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
