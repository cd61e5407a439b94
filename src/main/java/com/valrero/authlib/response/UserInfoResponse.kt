/*
 * Holds the user profile parsed from JSON by Gson through the serialized names. Every property has
 * a default, so fields missing from the JSON stay empty or false.
 */
package com.valrero.authlib.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UserInfoResponse(

    @SerializedName("userInfo") var userInfo: UserInfo = UserInfo()
) {
    @Keep
    data class UserInfo(

        @SerializedName("expiredTime") var expiredTime: String = "",

        @SerializedName("isVIP") var isVIP: Boolean = false,

        @SerializedName("loginIp") var loginIp: String = "",

        @SerializedName("name") var name: String = "",

        @SerializedName("photo") var photo: String = "",

        @SerializedName("time") var time: String = "",

        @SerializedName("userId") var userId: String = "",

        @SerializedName("userName") var userName: String = "",

        @SerializedName("vip") var vip: Boolean = false
    )
}
