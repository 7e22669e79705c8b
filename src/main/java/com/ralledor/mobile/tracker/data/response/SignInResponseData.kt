/*
 * Sign-in result with nullable recid and userid; error, message and status default to 0, null and
 * 0 when not passed.
 */
package com.ralledor.mobile.tracker.data.response

data class SignInResponseData(val recid: String?, val userid: String?,
                                override val error:Int = 0, override val message:String? = null, override val status:Int = 0) : PHPResponse()
