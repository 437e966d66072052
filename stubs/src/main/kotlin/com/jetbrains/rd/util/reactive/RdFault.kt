// Stand-in for the host's protocol failures (com.jetbrains.rd.util.reactive): written from the plug-in's calls alone.
package com.jetbrains.rd.util.reactive

/** A failure that the back end answers a call with. */
class RdFault(val reasonMessage: String) : Exception(reasonMessage)
