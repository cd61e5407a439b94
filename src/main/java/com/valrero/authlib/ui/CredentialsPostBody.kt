/*
 * Fills a login POST body with the username and password, adding the verification field only when
 * it is present.
 */
package com.valrero.authlib.ui

import android.text.TextUtils
import com.drake.net.request.BodyRequest

internal class CredentialsPostBody(
    private val username: String,
    private val password: String,
    private val vcode: String
) : (BodyRequest) -> Unit {
    override fun invoke(post: BodyRequest) {
        post.param("username", username)
        post.param("password", password)

        // An empty vcode is left out of the body entirely.
        if (!TextUtils.isEmpty(vcode)) {
            post.param("vcode", vcode)
        }
    }
}
