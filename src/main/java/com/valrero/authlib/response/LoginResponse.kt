package com.valrero.authlib.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * description: 获取Token返回包
 */
@Keep
data class LoginResponse(

    @c_2("code") var code: Int = 0,

    @c_2("msg") var msg: String = "",

    @c_2("token") var token: String = ""
)
