// Stand-in for the host's Mono runtime (com.jetbrains.rider.runtime.mono): written from the plug-in's calls alone.
package com.jetbrains.rider.runtime.mono

import com.jetbrains.rider.runtime.DotNetRuntimeType

object MonoRuntimeType : DotNetRuntimeType("Mono")
