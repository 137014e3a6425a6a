// Stand-in for the client's account and licence side: nobody is signed in, no licence is held and a trial is refused.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.RdAgreementAcceptanceResult
import com.jetbrains.rd.ide.model.RdLicenseListResult
import com.jetbrains.rd.ide.model.RdLoginResult
import java.util.concurrent.CopyOnWriteArrayList

/** Answers [model]'s account calls as the client does for a user who is not signed in; [requests] keeps what reached it. */
class RefusingJbaClient(model: JbaInfoModel) {
  val requests = CopyOnWriteArrayList<Any>()

  init {
    model.getServiceConfiguration.answer(null)
    model.performLogin.answer(RdLoginResult(null, "Not signed in"))
    model.getAvailableLicenses.answer(RdLicenseListResult(emptyList(), null))
    model.issueTrialLicense.answer(RdLicenseListResult(emptyList(), "Trial refused"))
    model.issueTrialLicenseDryRun.answer(RdLicenseListResult(emptyList(), "Trial refused"))
    model.recordAgreementAcceptance.answer(RdAgreementAcceptanceResult("Not signed in"))
  }

  private fun <Req : Any, Res> RdCall<Req, Res>.answer(refusal: Res) = set { request: Req -> requests += request; refusal }
}
