// Stand-in for the protocol's account model: the client answers the calls and publishes its account data.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

class JbaInfoModel {
  val getServiceConfiguration = RdCall<Unit, RdJbaServiceConfiguration?>()
  val performLogin = RdCall<LoginParams, RdLoginResult>()
  val getAvailableLicenses = RdCall<GetLicensesParams, RdLicenseListResult>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, RdLicenseListResult>()
  val issueTrialLicenseDryRun = RdCall<GetLicensesParams, RdLicenseListResult>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, RdAgreementAcceptanceResult>()
  val jbaAuthData = Property<JbaAuthData?>(null)
}

val IProtocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension("jbaInfoModel") { JbaInfoModel() }

enum class RdLoginMode { AUTO, MANUAL }

data class LoginParams(val loginMode: RdLoginMode, val authProviderId: String?)
data class GetLicensesParams(val productCode: String)
data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)
data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)

data class RdJbaServiceConfiguration(val accountUrl: String)
data class RdJBAData(val id: String, val loginName: String?)
data class JbaAuthData(val jbaUser: RdJBAData?, val idToken: String?)
data class RdLoginResult(val jbaUser: RdJBAData?, val errorMessage: String?)
data class RdLicenseListResult(val licenses: List<String>, val errorMessage: String?)
data class RdAgreementAcceptanceResult(val errorMessage: String?)
