/*
 * Pairs one member's identity and status with their list of LocationItem location points.
 */
package com.ralledor.mobile.tracker.data.response

import java.util.ArrayList

data class LocationResponseData (val member_id:String, val name:String, val phone_number:String,
                                 val country_code:String, val status:String, val location:ArrayList<LocationItem>)
