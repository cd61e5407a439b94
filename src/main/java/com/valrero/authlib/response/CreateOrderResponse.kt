package com.valrero.authlib.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * description: 创建订单返回包
 */
@Keep
data class CreateOrderResponse(

    @c_2("code") var code: Int = 0,

    @c_2("ip") var ip: String = "",

    @c_2("msg") var msg: String = "",

    @c_2("payurl") var payurl: String = "",

    @c_2("qrcode") var qrcode: String = "",

    @c_2("urlscheme") var urlscheme: String = ""
)
