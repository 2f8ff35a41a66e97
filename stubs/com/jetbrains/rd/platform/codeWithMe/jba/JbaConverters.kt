// Stand-in for the rd platform's account model converters (com.jetbrains.rd.platform.codeWithMe.jba):
// protocol models to the account service's types and back.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService.*
import com.jetbrains.rd.ide.model.*

fun JbaUserModel.fromModel() = JBAData(id, loginName, email, presentableName)
fun JBAData.toModel() = JbaUserModel(id, loginName, email, presentableName)

fun JbaServiceConfigurationModel.fromModel() = JbaServiceConfiguration(accountUrl, authUrl)
fun JbaServiceConfiguration.toModel() = JbaServiceConfigurationModel(accountUrl, authUrl)

fun LoginMode.toModel(): JbaLoginMode = when (this) {
  LoginMode.AUTO -> JbaLoginMode.Auto
  LoginMode.BROWSER -> JbaLoginMode.Browser
  LoginMode.MANUAL -> JbaLoginMode.Manual
}

fun JbaLoginResult.fromModel(): LoginResult = when (this) {
  is JbaLoginResult.Success -> LoginResult.LoginSuccessful(jbaUser.fromModel())
  is JbaLoginResult.Failed -> LoginResult.LoginFailed(errorMessage)
}
fun LoginResult.toModel(): JbaLoginResult = when (this) {
  is LoginResult.LoginSuccessful -> JbaLoginResult.Success(jbaUser.toModel())
  is LoginResult.LoginFailed -> JbaLoginResult.Failed(errorMessage)
}

fun JbaLicenseListResult.fromModel(): LicenseListResult = when (this) {
  is JbaLicenseListResult.Licenses -> LicenseListResult.LicenseList(licenses.map { JbaLicense(it.licenseId, it.productCode, it.expiresOn, it.isTrial) })
  is JbaLicenseListResult.LoadFailed -> LicenseListResult.LoadFailed(errorMessage)
  is JbaLicenseListResult.RequestFailed -> LicenseListResult.RequestFailed(errorMessage)
  is JbaLicenseListResult.RequestDeclined -> LicenseListResult.RequestDeclined(message)
}
fun LicenseListResult.toModel(): JbaLicenseListResult = when (this) {
  is LicenseListResult.LicenseList -> JbaLicenseListResult.Licenses(licenses.map { JbaLicenseModel(it.licenseId, it.productCode, it.expiresOn, it.isTrial) })
  is LicenseListResult.LoadFailed -> JbaLicenseListResult.LoadFailed(errorMessage)
  is LicenseListResult.RequestFailed -> JbaLicenseListResult.RequestFailed(errorMessage)
  is LicenseListResult.RequestDeclined -> JbaLicenseListResult.RequestDeclined(message)
}

fun JbaAgreementAcceptanceResult.fromModel(): AgreementAcceptanceResult = when (this) {
  JbaAgreementAcceptanceResult.Success -> AgreementAcceptanceResult.Success
  is JbaAgreementAcceptanceResult.Failure -> AgreementAcceptanceResult.Failure(errorMessage)
}
fun AgreementAcceptanceResult.toModel(): JbaAgreementAcceptanceResult = when (this) {
  AgreementAcceptanceResult.Success -> JbaAgreementAcceptanceResult.Success
  is AgreementAcceptanceResult.Failure -> JbaAgreementAcceptanceResult.Failure(errorMessage)
}
