package com.zalsavel.cello_sdk.managers

/**
 * TokenManager calls this on the main thread once the TTL has elapsed.
 */
interface TokenExpiredListener {
    fun onTokenExpired()
}
