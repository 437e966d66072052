// Stand-in for the host's Unity player configurations (com.jetbrains.rider.run.configurations.unityExe): written from the plug-in's calls alone.
package com.jetbrains.rider.run.configurations.unityExe

import com.intellij.execution.configurations.ConfigurationFactory

open class UnityExeConfigurationFactory : ConfigurationFactory()
