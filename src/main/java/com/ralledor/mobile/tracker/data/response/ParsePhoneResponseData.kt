/*
 * Phone parse result: country code and number, plus the shared error, message and Int status
 * fields.
 */
package com.ralledor.mobile.tracker.data.response

data class ParsePhoneResponseData( val country_code:String, val phone_number:String,
                            override val error:Int, override val message:String?, override val status:Int): PHPResponse()
