// Stand-in for the shared library's converters between the host's account types and the protocol's account models.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.RdAgreementAcceptanceResult
import com.jetbrains.rd.ide.model.RdJBAData
import com.jetbrains.rd.ide.model.RdJbaServiceConfiguration
import com.jetbrains.rd.ide.model.RdLicenseListResult
import com.jetbrains.rd.ide.model.RdLoginMode
import com.jetbrains.rd.ide.model.RdLoginResult

fun LoginMode.toModel(): RdLoginMode = RdLoginMode.valueOf(name)

fun RdJbaServiceConfiguration?.fromModel(): JbaServiceConfiguration? = this?.let { JbaServiceConfiguration(it.accountUrl) }

fun RdJBAData.fromModel(): JBAData = JBAData(id, loginName)

fun RdLoginResult.fromModel(): LoginResult = jbaUser?.let { LoginResult.LoginSuccessful(it.fromModel()) } ?: LoginResult.LoginFailed(errorMessage.orEmpty())

fun RdLicenseListResult.fromModel(): LicenseListResult = errorMessage?.let { LicenseListResult.RequestFailed(it) } ?: LicenseListResult.LicenseList(licenses)

fun RdAgreementAcceptanceResult.fromModel(): AgreementAcceptanceResult = errorMessage?.let { AgreementAcceptanceResult.Failure(it) } ?: AgreementAcceptanceResult.Success
