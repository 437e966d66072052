// Stand-in for the back end's side of the wire (com.jetbrains.rider.model): written from the plug-in's calls alone.
// The actions that the back end performs, named by their action ids.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal

class BackendActionModel {
    /** Whether the back end can perform the action with that id now. */
    val update = RdCall<String, Boolean>()

    /** Performs the action with that id. */
    val perform: ISignal<String> = Signal()
}

val Solution.backendActionModel: BackendActionModel get() = model(BackendActionModel::class.java, ::BackendActionModel)
