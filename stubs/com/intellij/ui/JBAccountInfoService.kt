// Stand-in for the host IDE's account service types: configuration, login, account data, licences and agreements.
package com.intellij.ui

/**
 * Holds only nested types; unlike the host IDE's service, this stub declares no methods.
 */
interface JBAccountInfoService {
  data class JbaServiceConfiguration(val accountUrl: String)

  enum class LoginMode { AUTO, MANUAL }

  data class JBAData(val id: String, val loginName: String?)

  sealed interface LoginResult {
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult
    data class LoginFailed(val errorMessage: String) : LoginResult
  }

  sealed interface LicenseListResult {
    data class LicenseList(val licenses: List<String>) : LicenseListResult
    data class RequestFailed(val errorMessage: String) : LicenseListResult
  }

  sealed interface AgreementAcceptanceResult {
    data object Success : AgreementAcceptanceResult
    data class Failure(val errorMessage: String) : AgreementAcceptanceResult
  }
}
