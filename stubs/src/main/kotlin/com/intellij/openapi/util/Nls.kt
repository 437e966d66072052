// Stand-in for the host's text annotations (com.intellij.openapi.util): written from the plug-in's calls alone.
package com.intellij.openapi.util

object NlsContexts {
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
    annotation class DialogTitle

    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
    annotation class DialogMessage

    @Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
    annotation class Checkbox
}

object NlsActions {
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
    annotation class ActionText
}
