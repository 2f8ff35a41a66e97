// Stand-in for the generated project id model (com.jetbrains.rd.ide.model): names a project on both sides.
package com.jetbrains.rd.ide.model

data class RdProjectId(val value: String)
