/*
 * Plays the client side of jbaInfoModel, answering each call from RefusingJBAccountInfoService and
 * recording each request, and checks that BackendJbaInfoModelHost mirrors jbaAuthData into
 * userData and idToken and turns each account-service method into the matching call. The refusals
 * come back converted into the platform's result types, and the recorded requests show how
 * arguments are mapped into parameters.
 */
package com.jetbrains.rdserver.jba

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.*
import com.intellij.ui.JBAccountInfoService.*
import com.intellij.ui.RefusingJBAccountInfoService
import com.jetbrains.rd.framework.impl.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BackendJbaInfoModelHostTest {
  /**
   * Request parameters in arrival order, checked against the expected list at the end.
   */
  private val requests = mutableListOf<Any>()

  // The client: answers from its account service (the refusing stand-in), as models.
  private fun <Q, R> RdCall<Q, R>.answer(f: suspend (Q) -> R) =
    set { _, q -> requests.add(q as Any); RdTask.fromResult(runBlocking { f(q) }) }

  @Test
  fun `auth data follows the client and the refusals come back converted`() = runBlocking {
    val session = ClientAppSession(ClientId("client"), ClientType.CONTROLLER)
    val model = session.rdProtocol.jbaInfoModel
    val acc = RefusingJBAccountInfoService
    model.getServiceConfiguration.answer { acc.getServiceConfiguration().toModel() }
    model.performLogin.answer { acc.performLogin(LoginMode.BROWSER, it.authProviderId).toModel() }
    model.getAvailableLicenses.answer { acc.getAvailableLicenses(it.productCode).toModel() }
    model.issueTrialLicense.answer { acc.issueTrialLicense(it.productCode, it.consentOptions).toModel() }
    // The dry run is answered as a trial request with no consent options.
    model.issueTrialLicenseDryRun.answer { acc.issueTrialLicense(it.productCode, emptyList()).toModel() }
    model.recordAgreementAcceptance.answer { acc.recordAgreementAcceptance(it.productCode, it.documentName, Version(1, 0)).toModel() }

    val host = BackendJbaInfoModelHost.getInstance(session)

    val user = JbaUserModel("u1", "alice", "a@b.c", "Alice")
    model.jbaAuthData.set(JbaAuthData(user, "token-1"))
    // Setting auth data fills userData from the four user fields.
    assertEquals(JBAData("u1", "alice", "a@b.c", "Alice"), host.userData.value)
    val tokens = mutableListOf<String?>()
    // Advising delivers the current token first, which is why token-1 leads the list.
    host.idToken.advise(LifetimeDefinition()) { tokens.add(it) }
    model.jbaAuthData.set(JbaAuthData(user, "token-2"))
    // Null auth data clears both the token and the user data.
    model.jbaAuthData.set(null)
    assertEquals(listOf("token-1", "token-2", null), tokens)
    assertNull(host.userData.value)

    assertEquals(JbaServiceConfiguration(null, null), host.getServiceConfiguration())
    assertTrue(host.performLogin(LoginMode.MANUAL, "sso") is LoginResult.LoginFailed)
    assertEquals(LicenseListResult.LicenseList(emptyList()), host.getAvailableLicenses("XX"))
    assertTrue(host.issueTrialLicense("XX", listOf("m")) is LicenseListResult.RequestDeclined)
    assertTrue(host.dryRunIssueTrialLicense("XX") is LicenseListResult.RequestDeclined)
    assertTrue(host.recordAgreementAcceptance("XX", "eua", Version(2, 1)) is AgreementAcceptanceResult.Failure)
    // getServiceConfiguration sends Unit, LoginMode.MANUAL becomes JbaLoginMode.Manual, the dry
    // run reuses GetLicensesParams, and Version(2, 1) travels as "2.1".
    assertEquals(listOf(Unit, LoginParams(JbaLoginMode.Manual, "sso"), GetLicensesParams("XX"),
                        IssueTrialLicenseParams(listOf("m"), "XX"), GetLicensesParams("XX"),
                        RecordAgreementAcceptanceParams("XX", "eua", "2.1")), requests)
  }
}
