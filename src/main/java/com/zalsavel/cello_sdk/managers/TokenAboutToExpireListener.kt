package com.zalsavel.cello_sdk.managers

/**
 * TokenManager calls this on the main thread when expiry is near.
 */
interface TokenAboutToExpireListener {
    fun onTokenAboutToExpire()
}
