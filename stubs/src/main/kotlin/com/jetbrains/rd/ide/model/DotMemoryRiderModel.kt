// Stand-in for the memory profiler's IDE-wide model (com.jetbrains.rd.ide.model): written from the plug-in's calls alone.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

class DotMemorySettings {
    /** The executables the memory profiler offers to profile. */
    val exePaths: MutableList<String> = ArrayList()

    /** Whether IIS Express runs on its own, apart from a project. */
    val independentIIS: IProperty<Boolean> = Property(false)
}

class DotMemoryRiderModel private constructor() {
    val settings = DotMemorySettings()

    /** The process selected in the memory profiler's window. */
    val selectedProcessId: IProperty<Int?> = Property(null)

    companion object {
        private val instance = DotMemoryRiderModel()

        @JvmStatic
        fun getInstance() = instance
    }
}
