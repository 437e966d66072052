package com.jetbrains.dotTrace.views.flamegraph

/** A node of the drawn flame graph: the offset of its call in the tree (and in its metadata) and the call's time. */
class FlameGraphViewNode(val offset: Int, val rawPayload: Long)
