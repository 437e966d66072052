// Stand-in for the back end's side of the wire (com.jetbrains.rider.model): written from the plug-in's calls alone.
package com.jetbrains.rider.model

/** What the profiling controller reports a process to be doing; Normal when none of the others. */
enum class RdControllerProcessStatus { Normal, Errorneous, IsFlushing, IsTerminating }
