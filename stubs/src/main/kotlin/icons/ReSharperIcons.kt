// Stand-in for the host's icon set (icons.ReSharperIcons): written from the plug-in's calls alone.
package icons

import com.intellij.openapi.util.StandInIcon
import javax.swing.Icon

/**
 * Each icon is a StandInIcon named by its path, not a loaded image.
 */
object ReSharperIcons {
    object DotProfiler {
        @JvmField val InactiveProcess: Icon = StandInIcon("ReSharperIcons.DotProfiler.InactiveProcess")
        @JvmField val ProfileAttach: Icon = StandInIcon("ReSharperIcons.DotProfiler.ProfileAttach")
        @JvmField val StartRecording: Icon = StandInIcon("ReSharperIcons.DotProfiler.StartRecording")
        @JvmField val TempStorage: Icon = StandInIcon("ReSharperIcons.DotProfiler.TempStorage")
    }

    object DpaCore {
        @JvmField val DpaOff: Icon = StandInIcon("ReSharperIcons.DpaCore.DpaOff")
    }
}
