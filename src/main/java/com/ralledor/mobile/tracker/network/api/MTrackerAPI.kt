package com.ralledor.mobile.tracker.network.api

import com.ralledor.mobile.tracker.data.response.CheckRequestUserResponseData
import com.ralledor.mobile.tracker.data.response.CircleResponseData
import com.ralledor.mobile.tracker.data.response.DefaultPHPResponse
import com.ralledor.mobile.tracker.data.response.FindNumberResponseData
import com.ralledor.mobile.tracker.data.response.LocationResponseData
import com.ralledor.mobile.tracker.data.response.ParsePhoneResponseData
import com.ralledor.mobile.tracker.data.response.SignInResponseData
import com.ralledor.mobile.tracker.data.response.VerifyOTPResponseData
import io.reactivex.Single
import java.util.ArrayList
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface MTrackerAPI {

    /**
     * Deletes the account of the user
     * @param recid
     * @param userid
     */
    @FormUrlEncoded
    @POST("mt_delete.php")
    fun deleteAccount(@Field("recid") recid: String,
                      @Field("userid") userid : String): Single<Response<DefaultPHPResponse>>

    /**
     * Invites/Adds a user to the circle
     * @param recid
     * @param userid
     * @param nameOfFriend name of the friend/user that is invited
     * @param countryCodeOfFriend country code of the friend/user that is invited
     * @param phoneNumberOfFriend phone number of the friend/user that is invited
     */
    @FormUrlEncoded
    @POST("mt_invite.php")
    fun inviteFriend(@Field("recid") recid: String,
                     @Field("userid") userid : String,
                     @Field("name") nameOfFriend : String,
                     @Field("country_code") countryCodeOfFriend : String,
                     @Field("phone_number") phoneNumberOfFriend : String
                    ): Single<Response<DefaultPHPResponse>>

    /**
     * mt_signin.php
     * Returns an object with the user's details
     * @param hash Unique string for the user
     * @param name Name of the user
     * @param countryCode Country code of the phone number of the user
     * @param phoneNumber phone number of the user without country code
     */
    @FormUrlEncoded
    @POST("mt_signin.php")
    fun signIn(@Field("hash") hash : String,
               @Field("name") name : String,
               @Field("country_code") countryCode : String,
               @Field("phone_number") phoneNumber : String
    ): Single<Response<SignInResponseData>>

    /**
     * mt_verifyotp.php
     * Verifies the one-time password of the user.
     * @param recid
     * @param userid id from mt_signin.php
     * @param otpCode Code (string), ex: 324562
     */
    @FormUrlEncoded
    @POST("mt_verifyotp.php")
    fun verifyOTP(@Field("recid") recid : String,
                  @Field("userid") userid : String,
                  @Field("otp") otpCode : String
    ): Single<Response<VerifyOTPResponseData>>


    /**
     * mt_getcircle.php
     * Get data and pics of circle members.
     * @param recid
     * @param userid
     */
    @FormUrlEncoded
    @POST("mt_getcircle.php")
    fun getCircle(@Field("recid") recid: String,
                  @Field("userid") userid: String
    ): Single<Response<ArrayList<CircleResponseData>>>

    /**
     * Approve a member to allow to circle
     * @param recid
     * @param userid id of the user who approves the request
     * @param memberId id of the user whose request is approved
     */
    @FormUrlEncoded
    @POST("mt_approve.php")
    fun approveRequest(@Field("recid") recid: String,
                  @Field("userid") userid: String,
                  @Field("member_id") memberId: String
    ): Single<Response<DefaultPHPResponse>>


    /**
     * Deny a member to allow to circle
     * @param recid
     * @param userid id of the user who denies the request
     * @param memberId id of the user who is denied
     */
    @FormUrlEncoded
    @POST("mt_deny.php")
    fun denyRequest(@Field("recid") recid: String,
               @Field("userid") userid: String,
               @Field("member_id") memberId: String
    ): Single<Response<DefaultPHPResponse>>


    /**
     * Check if people on your phone book or any phone number already exists.
     * @param phoneNumber List of phone numbers with country codes.
     */
    @FormUrlEncoded
    @POST("mt_findnumber.php")
    fun findNumber(@Field("phonenumber") phoneNumber: String): Single<Response<FindNumberResponseData>>

    /**
     * Get all locations for the given member
     * @param recid Device id
     * @param userid Current user id
     * @param memberId All locations from this member
     * @param lastKey Download only new data (not yet downloaded)
     */
    @FormUrlEncoded
    @POST("mt_getlocation.php")
    fun getLocation(@Field("recid") recid: String,
                    @Field("userid") userid: String,
                    @Field("member_id") memberId: String,
                    @Field("last_key") lastKey: String
    ): Single<Response<ArrayList<LocationResponseData>>>


    /**
     * @param json json-object
     */
    @FormUrlEncoded
    @POST("mt_putlocation.php")
    fun putLocation(@Field("recid") recid: String,
                    @Field("userId") userid: String,
                    @Field("json") json: String
    ):  Single<Response<DefaultPHPResponse>>


    /**
     * @param json json-object
     */
    @FormUrlEncoded
    @POST("mt_putdevicedetails.php")
    fun putDeviceDetails(@Field("recid") recid: String,
                    @Field("userid") userid: String,
                    @Field("json") json: String
    ):  Single<Response<ResponseBody>>

    /**
     * Create/update an existing device record
     * @param recid Device id
     * @param userid The corresponding User id
     * @param json json object containing all needed device data
     */
    @FormUrlEncoded
    @POST("mt_putdeviceinfo.php")
    fun putDeviceInfo(@Field("recid") recid: String,
                         @Field("userid") userid: String,
                         @Field("json") json: String
    ):  Single<Response<DefaultPHPResponse>>


    /**
     * Remove a user from the circle
     * @param recid the device id
     * @param userid the current user id
     * @param memberId the user id who should be removed
     */
    @FormUrlEncoded
    @POST("mt_deletemember.php")
    fun deleteMember(@Field("recid") recid: String,
                     @Field("userid") userid: String,
                     @Field("member_id") memberId: String
    ):  Single<Response<DefaultPHPResponse>>

    /**
     * Get the pending requests for the current user
     * @param recid Device id
     * @param userid Current user id
     */
    @FormUrlEncoded
    @POST("mt_chkrequest.php")
    fun checkRequest(@Field("recid") recid: String,
                    @Field("userid") userid: String
    ): Single<Response<ArrayList<CheckRequestUserResponseData>>>

    /**
     * Parses the given phone number.
     * @param countryCode country code of the phone number
     * @param phoneNumber the phone number
     */
    @FormUrlEncoded
    @POST("parse_phone.php")
    fun parsePhone(@Field("country_code") countryCode: String,
                     @Field("phonenumber") phoneNumber: String
    ): Single<Response<ParsePhoneResponseData>>


}
