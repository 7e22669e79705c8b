/*
 * Base for responses carrying an error code, optional message and status; subclasses narrow status
 * to Int.
 */
package com.ralledor.mobile.tracker.data.response

abstract class PHPResponse {
    abstract val error:Int
    abstract val message:String?
    abstract val status:Any?
}
