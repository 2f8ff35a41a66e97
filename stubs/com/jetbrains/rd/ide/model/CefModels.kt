// Stand-in for the generated protocol models of browser queries (com.jetbrains.rd.ide.model): a page's query
// with its frame, and the answer.
package com.jetbrains.rd.ide.model

data class RdCefFrame(val identifier: String, val name: String, val url: String, val isMain: Boolean)

data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

sealed class RdCefQueryResponse
data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()
data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()
