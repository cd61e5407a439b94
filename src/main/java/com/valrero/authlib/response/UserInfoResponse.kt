package com.valrero.authlib.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * Every property has a default, so a no-argument constructor exists and userInfo starts as an
 * empty UserInfo rather than null.
 */
@Keep
data class UserInfoResponse(

    @c_2("userInfo") var userInfo: UserInfo = UserInfo()
) {
    @Keep
    data class UserInfo(

        @c_2("expiredTime") var expiredTime: String = "",

        @c_2("isVIP") var isVIP: Boolean = false,

        @c_2("loginIp") var loginIp: String = "",

        @c_2("name") var name: String = "",

        @c_2("photo") var photo: String = "",

        @c_2("time") var time: String = "",

        @c_2("userId") var userId: String = "",

        @c_2("userName") var userName: String = "",

        @c_2("vip") var vip: Boolean = false
    )
}
