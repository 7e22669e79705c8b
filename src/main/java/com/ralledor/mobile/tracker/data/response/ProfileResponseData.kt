/*
 * Serializable profile text: education, job and relationship, each a required non-null string.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class ProfileResponseData(val edu:String, val job:String, val relationship:String):Serializable
