// Stand-in for the IDE host's account service (com.intellij.ui.JBAccountInfoService): its types, and an
// account/licence side that always refuses (no login, no licence, no trial), as a licence server stand-in must.
package com.intellij.ui

import com.intellij.ide.gdpr.Version

interface JBAccountInfoService {
  data class JBAData(val id: String, val loginName: String?, val email: String?, val presentableName: String?)
  data class JbaServiceConfiguration(val accountUrl: String?, val authUrl: String?)
  enum class LoginMode { AUTO, BROWSER, MANUAL }

  sealed class LoginResult {
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult()
    data class LoginFailed(val errorMessage: String) : LoginResult()
  }

  data class JbaLicense(val licenseId: String, val productCode: String, val expiresOn: Long, val isTrial: Boolean)

  sealed class LicenseListResult {
    data class LicenseList(val licenses: List<JbaLicense>) : LicenseListResult()
    data class LoadFailed(val errorMessage: String) : LicenseListResult()
    data class RequestFailed(val errorMessage: String) : LicenseListResult()
    data class RequestDeclined(val message: String) : LicenseListResult()
  }

  sealed class AgreementAcceptanceResult {
    object Success : AgreementAcceptanceResult()
    data class Failure(val errorMessage: String) : AgreementAcceptanceResult()
  }

  val userData: JBAData?
  val idToken: String?
  suspend fun getServiceConfiguration(): JbaServiceConfiguration
  suspend fun performLogin(loginMode: LoginMode, authProviderId: String?): LoginResult
  suspend fun getAvailableLicenses(productCode: String): LicenseListResult
  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): LicenseListResult
  suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): AgreementAcceptanceResult
}

/** The account side of this stand-in: nobody is signed in, and every login, licence and trial is refused. */
object RefusingJBAccountInfoService : JBAccountInfoService {
  override val userData: JBAccountInfoService.JBAData? get() = null
  override val idToken: String? get() = null
  override suspend fun getServiceConfiguration() = JBAccountInfoService.JbaServiceConfiguration(null, null)
  override suspend fun performLogin(loginMode: JBAccountInfoService.LoginMode, authProviderId: String?) =
    JBAccountInfoService.LoginResult.LoginFailed("Login is not available: no account service")
  /**
   * Gives an empty LicenseList, not a failure, so a caller sees a successful request with no
   * licences, while the IDE's service asks the account server for them.
   */
  override suspend fun getAvailableLicenses(productCode: String) =
    JBAccountInfoService.LicenseListResult.LicenseList(emptyList())
  override suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>) =
    JBAccountInfoService.LicenseListResult.RequestDeclined("No trial for $productCode: no licence service")
  override suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version) =
    JBAccountInfoService.AgreementAcceptanceResult.Failure("No account service to record $documentName $acceptedVersion")
}
