// Stand-in for the protocol's SSH agent forwarding models.
package com.jetbrains.codeWithMe.model

/**
 * Plain classes of SSH agent requests and results.
 */
class RequestIdentitiesArg(val requesterProcessInfo: String?)

class SignRequestArg(
  val keyBlob: ByteArray,
  val data: ByteArray,
  val flags: UInt,
  val requesterProcessInfo: String?,
  val requesterHost: String?,
)

sealed class SignRequestResult

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()

class FailureSignRequestResult(val reason: String?) : SignRequestResult()
