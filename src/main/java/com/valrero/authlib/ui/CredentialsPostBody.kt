package com.valrero.authlib.ui

import android.text.TextUtils
import w4.b_2

internal class CredentialsPostBody(
    private val username: String,
    private val password: String,
    private val vcode: String
) : (b_2) -> Unit {
    override fun invoke(post: b_2) {
        post.u("username", username)
        post.u("password", password)

        if (!TextUtils.isEmpty(vcode)) {
            post.a("vcode", vcode)
        }
    }
}
