package com.jetbrains.rdserver.build

/** The category under which the build events' conversion logs. */
class BuildHost
