/*
 * Looks up localized strings from the messages.DotTraceBundle resource bundle, formatting them
 * with the given parameters.
 */
package com.jetbrains.dotTrace

import com.intellij.AbstractBundle
import org.jetbrains.annotations.PropertyKey

object DotTraceBundle : AbstractBundle("messages.DotTraceBundle") {

  fun message(@PropertyKey(resourceBundle = "messages.DotTraceBundle") key: String, vararg params: Any): String =
    getMessage(key, *params)
}
