// Stand-in for the host's protocol properties (com.jetbrains.rd.framework.impl): written from the plug-in's calls alone.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.reactive.Property

/** A property that would cross the wire; here it is a plain property. */
class RdProperty<T>(initial: T) : Property<T>(initial)
