// Stand-in for the generated account info protocol model (com.jetbrains.rd.ide.model): the client's auth
// data and the calls the backend makes to the client's account service.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

data class JbaUserModel(val id: String, val loginName: String?, val email: String?, val presentableName: String?)
data class JbaAuthData(val jbaUser: JbaUserModel?, val idToken: String?)
data class JbaServiceConfigurationModel(val accountUrl: String?, val authUrl: String?)
enum class JbaLoginMode { Auto, Browser, Manual }

sealed class JbaLoginResult {
  data class Success(val jbaUser: JbaUserModel) : JbaLoginResult()
  data class Failed(val errorMessage: String) : JbaLoginResult()
}

data class JbaLicenseModel(val licenseId: String, val productCode: String, val expiresOn: Long, val isTrial: Boolean)

sealed class JbaLicenseListResult {
  data class Licenses(val licenses: List<JbaLicenseModel>) : JbaLicenseListResult()
  data class LoadFailed(val errorMessage: String) : JbaLicenseListResult()
  data class RequestFailed(val errorMessage: String) : JbaLicenseListResult()
  data class RequestDeclined(val message: String) : JbaLicenseListResult()
}

sealed class JbaAgreementAcceptanceResult {
  object Success : JbaAgreementAcceptanceResult()
  data class Failure(val errorMessage: String) : JbaAgreementAcceptanceResult()
}

data class LoginParams(val loginMode: JbaLoginMode, val authProviderId: String?)
data class GetLicensesParams(val productCode: String)
data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)
data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)

class JbaInfoModel {
  val jbaAuthData = Property<JbaAuthData?>(null)
  val getServiceConfiguration = RdCall<Unit, JbaServiceConfigurationModel>()
  val performLogin = RdCall<LoginParams, JbaLoginResult>()
  val getAvailableLicenses = RdCall<GetLicensesParams, JbaLicenseListResult>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, JbaLicenseListResult>()
  val issueTrialLicenseDryRun = RdCall<GetLicensesParams, JbaLicenseListResult>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, JbaAgreementAcceptanceResult>()
}

val IProtocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class) { JbaInfoModel() }
