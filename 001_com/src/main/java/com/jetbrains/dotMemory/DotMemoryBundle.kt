package com.jetbrains.dotMemory

import com.intellij.AbstractBundle
import org.jetbrains.annotations.PropertyKey

/**
 * The memory profiler's texts: keys resolve against messages.DotMemoryBundle.
 */
object DotMemoryBundle : AbstractBundle("messages.DotMemoryBundle") {
  fun message(@PropertyKey(resourceBundle = "messages.DotMemoryBundle") key: String, vararg params: Any): String =
    getMessage(key, *params)
}
