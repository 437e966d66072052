// Stand-in for the host's .NET runner marker (com.jetbrains.rider.debugger): written from the plug-in's calls alone.
package com.jetbrains.rider.debugger

interface DotNetRunnerBase
