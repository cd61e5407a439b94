/*
 * Fills a POST body with only the username field.
 */
package com.valrero.authlib.ui

import com.drake.net.request.BodyRequest

internal class UsernamePostBody(private val username: String) : (BodyRequest) -> Unit {
    override fun invoke(post: BodyRequest) {
        post.param("username", username)
    }
}
