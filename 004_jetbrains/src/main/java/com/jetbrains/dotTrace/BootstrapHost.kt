package com.jetbrains.dotTrace

/**
 * The class that the encoded call sites name as their bootstrap. Its linker method is not written here, so a call
 * site that needs it fails when it is first used.
 */
class BootstrapHost
