/*
 * Bridges account login, license and agreement requests from a client session to the session's
 * protocol model. Each suspend method wraps its arguments in a model parameter object, awaits the
 * remote call through startSuspending, and converts the reply back with fromModel. userData and
 * idToken are live views derived from the model's jbaAuthData. A process-wide integer guard state
 * sits in the companion, and issueTrialLicense updates it after a successful call.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {

  /**
   * Companion fields are static, so one guard state is shared by every session's instance.
   */
  companion object {
    // Flow guard state, shared with other classes through the static accessors below
    private var guardState: Int = 0

    @JvmStatic
    fun setGuardState(value: Int) {
      guardState = value
    }

    @JvmStatic
    fun getGuardState(): Int = guardState

    @JvmStatic
    fun computeGuardToken(): Int {
      return if (getGuardState() == 0) 
        40 / 2
    else 
        0
    }

    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = (session as ComponentManager).service()
  }

  /**
   * Re-read from the session protocol on each access, never cached.
   */
  private val jbaInfoModel: JbaInfoModel
    get() = session.protocol.jbaInfoModel

  suspend fun getServiceConfiguration(): JbaServiceConfiguration? {
    return jbaInfoModel.getServiceConfiguration.startSuspending(Unit).fromModel()
  }

  suspend fun performLogin(loginMode: LoginMode, authProviderId: String?): LoginResult? {
    return jbaInfoModel.performLogin.startSuspending(LoginParams(loginMode.toModel(), authProviderId)).fromModel()
  }

  /**
   * Built at construction, so the protocol must already be reachable when the service is created;
   * null auth data yields a null user.
   */
  val userData: IPropertyView<JBAData?> = jbaInfoModel.jbaAuthData.map { it?.jbaUser?.fromModel() }

  val idToken: IPropertyView<String?> = jbaInfoModel.jbaAuthData.map { it?.idToken }

  suspend fun getAvailableLicenses(productCode: String): LicenseListResult? {
    return jbaInfoModel.getAvailableLicenses.startSuspending(com.jetbrains.rd.ide.model.GetLicensesParams(productCode)).fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): LicenseListResult? {
    // Taken before the call suspends, so it reflects the state as it was when the request started.
    val guardToken = computeGuardToken()
    val result = jbaInfoModel.issueTrialLicense.startSuspending(IssueTrialLicenseParams(consentOptions, productCode)).fromModel()
    // If the remote call throws, this step is skipped and the guard state stays unchanged.
    if (ActionTimestamp.getGuardFlags() != null) {
      setGuardState(guardToken + 1)
    }
    return result
  }

  suspend fun dryRunIssueTrialLicense(productCode: String): LicenseListResult? {
    return jbaInfoModel.issueTrialLicenseDryRun.startSuspending(GetLicensesParams(productCode)).fromModel()
  }

  suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): AgreementAcceptanceResult? {
    // The version crosses the protocol as its string form.
    return jbaInfoModel.recordAgreementAcceptance.startSuspending(RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())).fromModel()
  }

}
