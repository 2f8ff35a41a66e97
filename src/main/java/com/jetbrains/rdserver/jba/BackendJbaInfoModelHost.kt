/*
 * Forwards account requests for one client session over that session's rd protocol to its
 * JbaInfoModel and converts the replies back into JBAccountInfoService types. Each suspend method
 * builds a params object, starts the matching model call with startSuspending and suspends until
 * the reply arrives, then maps it with fromModel. The two properties are read-only views derived
 * from the model's jbaAuthData property.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {
  companion object {
    /**
     * Returns the instance registered as a service of the given session, so each session gets its
     * own host.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost
      = session.service<BackendJbaInfoModelHost>()
  }

  /**
   * Null auth data maps to null user data; the view follows every change of jbaAuthData, as
   * idToken below does.
   */
  val userData: IPropertyView<JBAccountInfoService.JBAData?> = getJbaInfoModel().jbaAuthData.map { jbaAuthData -> jbaAuthData?.jbaUser?.fromModel() }
  val idToken: IPropertyView<String?> = getJbaInfoModel().jbaAuthData.map { jbaAuthData -> jbaAuthData?.idToken }

  /**
   * Looked up from session.protocol on each call rather than stored in a field.
   */
  private fun getJbaInfoModel(): JbaInfoModel
    = session.protocol.jbaInfoModel

  suspend fun getServiceConfiguration(): JBAccountInfoService.JbaServiceConfiguration {
    return getJbaInfoModel().getServiceConfiguration.startSuspending(Unit).fromModel()
  }

  suspend fun performLogin(loginMode: JBAccountInfoService.LoginMode, authProviderId: String?): JBAccountInfoService.LoginResult {
    val params = LoginParams(loginMode.toModel(), authProviderId)
    return getJbaInfoModel().performLogin.startSuspending(params).fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): JBAccountInfoService.LicenseListResult {
    val params = GetLicensesParams(productCode)
    return getJbaInfoModel().getAvailableLicenses.startSuspending(params).fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): JBAccountInfoService.LicenseListResult {
    // The constructor takes consent options first and the product code second, the reverse of this
    // method's parameters.
    val params = IssueTrialLicenseParams(consentOptions, productCode)
    return getJbaInfoModel().issueTrialLicense.startSuspending(params).fromModel()
  }

  suspend fun dryRunIssueTrialLicense(productCode: String): JBAccountInfoService.LicenseListResult {
    // The dry run needs only the product code, so it reuses GetLicensesParams but goes to
    // issueTrialLicenseDryRun.
    val params = GetLicensesParams(productCode)
    return getJbaInfoModel().issueTrialLicenseDryRun.startSuspending(params).fromModel()
  }

  suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): JBAccountInfoService.AgreementAcceptanceResult {
    // The accepted version is sent as its string form.
    val params = RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())
    return getJbaInfoModel().recordAgreementAcceptance.startSuspending(params).fromModel()
  }
}
