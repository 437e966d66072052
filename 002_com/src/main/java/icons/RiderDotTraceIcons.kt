/*
 * Gathers the plugin's SVG icons as constants, grouped in nested classes by the part of the UI
 * their names refer to. Each value is loaded once through IconLoader.getIcon, using a path from
 * the classpath root, when its companion object is initialized. @JvmField makes each value a plain
 * static field, so Java code can read it directly, for example as
 * RiderDotTraceIcons.MainWindow.ToolWindow, with no getter. Only RunningToolWindow is derived from
 * another value; every other icon is loaded from its own file.
 */
package icons

import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/**
 * The outer class has no members of its own and serves only as a namespace for the nested groups.
 */
class RiderDotTraceIcons {
  class MainWindow {
    /**
     * Properties here are initialized in the order they are written, so ToolWindow must stay above
     * RunningToolWindow, which reads it.
     */
    companion object {
      /** ToolWindow **/
      @JvmField
      val ToolWindow: Icon = IconLoader.getIcon("/toolWindowDotTrace.svg")

      /**
       * Overlays ExecutionUtil's live indicator on ToolWindow. The !! throws if that call returns
       * null, which fails initialization of this whole companion and with it every icon in
       * MainWindow.
       */
      @JvmField
      val RunningToolWindow: Icon = ExecutionUtil.getLiveIndicator(ToolWindow)!!

      /** Main menu attachment **/
      @JvmField
      val MainMenuAttachment: Icon = IconLoader.getIcon("/ProfileAttach.svg")
    }
  }

  class UnitTestProfiling {
    companion object {
      /** Unit Test Profile **/
      @JvmField
      val Profile: Icon = IconLoader.getIcon("/Profile.svg")

      /** Unit Test Profile All **/
      @JvmField
      val ProfileAll: Icon = IconLoader.getIcon("/ProfileAll.svg")
    }
  }

  /**
   * The field NoSystemCode is loaded from SystemCode.svg, so its field name and file name differ;
   * search by file name when replacing this artwork.
   */
  class CallTree {
    companion object {
      /** Back traces call tree **/
      @JvmField
      val BackTraces: Icon = IconLoader.getIcon("/BackTraces.svg")

      /** Clear filters **/
      @JvmField
      val ClearFilters: Icon = IconLoader.getIcon("/ClearFilters.svg")

      /** Follow selection **/
      @JvmField
      val FollowSelection: Icon = IconLoader.getIcon("/FollowSelection.svg")

      /** No system code **/
      @JvmField
      val NoSystemCode: Icon = IconLoader.getIcon("/SystemCode.svg")

      /** Back **/
      @JvmField
      val Back: Icon = IconLoader.getIcon("/Back.svg")

      /** Forward **/
      @JvmField
      val Forward: Icon = IconLoader.getIcon("/Forward.svg")
    }
  }

  class ProfilingController {
    companion object {
      /** Detach **/
      @JvmField
      val Detach: Icon = IconLoader.getIcon("/Detach.svg")

      /** InactiveProcess **/
      @JvmField
      val InactiveProcess: Icon = IconLoader.getIcon("/InactiveProcess.svg")

      /** Kill **/
      @JvmField
      val Kill: Icon = IconLoader.getIcon("/Kill.svg")

      /** Restart **/
      @JvmField
      val Restart: Icon = IconLoader.getIcon("/Restart.svg")

      /** SaveSnapshotAndContinueRecording **/
      @JvmField
      val SaveSnapshotAndContinueRecording: Icon = IconLoader.getIcon("/SaveSnapshotAndContinueRecording.svg")

      /** SaveSnapshotAndStopRecording **/
      @JvmField
      val SaveSnapshotAndStopRecording: Icon = IconLoader.getIcon("/SaveSnapshotAndStopRecording.svg")

      /** Split **/
      @JvmField
      val Split: Icon = IconLoader.getIcon("/Split.svg")

      /** StartRecording **/
      @JvmField
      val StartRecording: Icon = IconLoader.getIcon("/StartRecording.svg")

      /** StopRecording **/
      @JvmField
      val StopRecording: Icon = IconLoader.getIcon("/StopRecording.svg")
    }
  }

  /**
   * Most file names here start with Profile; the Mono and Unity timeline icons do not.
   */
  class ProfilingConfigurations {
    companion object {
      /** Line-by-line profiling **/
      @JvmField
      val ProfileLineByLine: Icon = IconLoader.getIcon("/ProfileLineByLine.svg")

      /** Sampling **/
      @JvmField
      val ProfileSampling: Icon = IconLoader.getIcon("/ProfileSampling.svg")

      /** Timeline **/
      @JvmField
      val ProfileTimeline: Icon = IconLoader.getIcon("/ProfileTimeline.svg")

      /** Tracing **/
      @JvmField
      val ProfileTracing: Icon = IconLoader.getIcon("/ProfileTracing.svg")

      /** Mono Timeline **/
      @JvmField
      val MonoTimeline: Icon = IconLoader.getIcon("/MonoTimeline.svg")

      /** Unity Timeline **/
      @JvmField
      val UnityTimeline: Icon = IconLoader.getIcon("/UnityTimeline.svg")
    }
  }
}
