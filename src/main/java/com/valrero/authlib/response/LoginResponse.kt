package com.valrero.authlib.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * description: 获取Token返回包
 */
@Keep
data class LoginResponse(

    @SerializedName("code") var code: Int = 0,

    @SerializedName("msg") var msg: String = "",

    @SerializedName("token") var token: String = ""
)
