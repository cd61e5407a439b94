package com.valrero.authlib.ui

import w4.b_2

internal class UsernamePostBody(private val username: String) : (b_2) -> Unit {
    override fun invoke(post: b_2) {
        post.n("username", username)
    }
}
