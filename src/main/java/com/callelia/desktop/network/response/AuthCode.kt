package com.callelia.desktop.network.response

/**
 * What the OAuth redirect brought back to the loopback [com.callelia.desktop.network.auth.AuthServer]:
 * the provider's `error` ("cancel" when the wait was given up) or its authorization `code`.
 */
data class AuthCode(val error: String?, val code: String?)
