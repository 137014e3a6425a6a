/*
 * Tests that the backend's account service forwards each account call to the client over
 * jbaInfoModel and follows the account data the client publishes. RefusingJbaClient answers every
 * request with a failure or an empty result and records the request parameters. The test therefore
 * checks both what the backend returns and what it sent, in call order. The second half sets
 * jbaAuthData on the model and watches userData and idToken follow it.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientType
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaAuthData
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RdJBAData
import com.jetbrains.rd.ide.model.RdLoginMode
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.RefusingJbaClient
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendJbaInfoModelHostTest {
  @Test
  fun `forwards account calls to the client and follows its account data`() = runBlocking {
    // use closes the host after the block, even when an assertion fails.
    TestHost().use { host ->
      val session = host.connect(ClientType.CONTROLLER).appSession
      val model = session.protocol.jbaInfoModel
      val client = RefusingJbaClient(model)
      val jba = BackendJbaInfoModelHost.getInstance(session)

      // This call sends Unit, the first recorded request.
      assertNull(jba.getServiceConfiguration())
      assertTrue(jba.performLogin(LoginMode.MANUAL, "provider") is LoginResult.LoginFailed)
      assertEquals(LicenseListResult.LicenseList(emptyList()), jba.getAvailableLicenses("XX"))
      assertTrue(jba.issueTrialLicense("XX", listOf("consent")) is LicenseListResult.RequestFailed)
      // The dry run sends the same GetLicensesParams as getAvailableLicenses, which is why
      // GetLicensesParams("XX") appears twice below.
      assertTrue(jba.dryRunIssueTrialLicense("XX") is LicenseListResult.RequestFailed)
      // Version(1, 2) is sent as the string "1.2".
      assertTrue(jba.recordAgreementAcceptance("XX", "terms", Version(1, 2)) is AgreementAcceptanceResult.Failure)
      // Six calls give six requests, recorded in the order the calls were made.
      assertEquals(listOf(Unit, LoginParams(RdLoginMode.MANUAL, "provider"), GetLicensesParams("XX"), IssueTrialLicenseParams(listOf("consent"), "XX"),
                          GetLicensesParams("XX"), RecordAgreementAcceptanceParams("XX", "terms", "1.2")), client.requests)

      val tokens = ArrayList<String?>()
      // advise delivers the current value first, which gives the leading null.
      jba.idToken.advise(Lifetime.eternal) { tokens += it }
      assertNull(jba.userData.value)
      // Setting this value plays the client logging in; userData and idToken both follow it.
      model.jbaAuthData.value = JbaAuthData(RdJBAData("id", "user"), "token")
      assertEquals(JBAData("id", "user"), jba.userData.value)
      assertEquals(listOf(null, "token"), tokens)
    }
  }
}
