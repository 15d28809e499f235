package com.zalsavel.cello_sdk.managers

import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask

internal object TokenManager {

    private var token: String? = null
    private var tokenTTL: Double? = null
        /**
         * Each non-null assignment restarts the timer from now, even for an unchanged TTL; null
         * stops a running timer.
         */
        private set(value) {
            field = value
            value?.let { setupTokenExpiryChecks(it) } ?: tokenExpiryCheckTimer?.cancel()
        }

    /**
     * Adds a TokenExpiredListener to be notified when the token expires.
     * @param tokenExpiredListener The TokenExpiredListener to add.
     */
    fun addTokenExpiredListener(tokenExpiredListener: TokenExpiredListener) {
        tokenExpiredListeners.add(tokenExpiredListener)
    }

    /**
     * Adds a TokenAboutToExpireListener to be notified when the token is about to expire.
     * @param tokenAboutToExpireListener The TokenAboutToExpireListener to add.
     */
    fun addTokenAboutToExpireListener(tokenAboutToExpireListener: TokenAboutToExpireListener) {
        tokenAboutToExpireListeners.add(tokenAboutToExpireListener)
    }

    /**
     * Listeners are never removed, not even by destroy; one added twice is notified twice.
     */
    private var tokenExpiredListeners: MutableList<TokenExpiredListener> = mutableListOf()
    private var tokenAboutToExpireListeners: MutableList<TokenAboutToExpireListener> = mutableListOf()
    private var tokenExpiryCheckTimer: Timer? = null

    /**
     * Warning window of five minutes, compared against the remaining time in milliseconds.
     */
    private const val TOKEN_EXPIRATION_WARNING_TIME = 300_000.0
    /**
     * The first check runs one interval after scheduling, so expiry is seen up to 5 s late.
     */
    private const val TOKEN_EXPIRATION_CHECK_INTERVAL = 5000L // ms

    /**
     * Notifies all registered listeners that the token has expired.
     */
    fun notifyTokenExpired() {
        for (listener in tokenExpiredListeners) {
            listener.onTokenExpired()
        }
    }

    /**
     * Notifies all registered listeners that the token is about to expire.
     */
    fun notifyTokenAboutToExpire() {
        for (listener in tokenAboutToExpireListeners) {
            listener.onTokenAboutToExpire()
        }
    }

    /**
     * Gets the current token.
     * @return The current token.
     */
    fun getToken(): String? {
        return token
    }

    /**
     * Sets the current token and optional TTL.
     * @param newToken The new token.
     * @param ttl The time-to-live for the token.
     */
    fun setToken(newToken: String, ttl: Any? = null) {
        token = newToken

        // Zero, negative or unparsable values keep the previous TTL and timer: 0 or "abc" change
        // nothing, while 3600 or "3600" restart it with 3600.0.
        when (ttl) {
            is Number -> {
                val ttlDouble = ttl.toDouble()
                if (ttlDouble > 0) {
                    tokenTTL = ttlDouble
                }
            }
            is String -> {
                val ttlDouble = ttl.toDoubleOrNull()
                if (ttlDouble != null && ttlDouble > 0) {
                    tokenTTL = ttlDouble
                }
            }
            null -> {
                tokenTTL = null
            }
            else -> {
                tokenTTL = null
            }
        }
    }

    /**
     * Invalidates the current token and associated timers.
     */
    fun destroy() {
        tokenExpiryCheckTimer?.cancel()
        tokenExpiryCheckTimer = null
        token = null
        tokenTTL = null
    }

    /**
     * Sets up the token expiry checks based on the given TTL.
     * @param ttl The time-to-live for the token in milliseconds.
     */
    private fun setupTokenExpiryChecks(ttl: Double) {
        tokenExpiryCheckTimer?.cancel()

        // toLong drops the fraction: a TTL of 1500.9 means expiry 1500 ms from now.
        val expirationTime = System.currentTimeMillis() + ttl.toLong()

        // Each Timer owns a thread, so the previous one is cancelled first to keep one check
        // alive.
        tokenExpiryCheckTimer = Timer().apply {
            schedule(object: TimerTask() {
                override fun run() {
                    val timeLeft = expirationTime - System.currentTimeMillis()
                    if (timeLeft <= 0) {
                        // token expired
                        // Post to main thread
                        Handler(Looper.getMainLooper()).post {
                            notifyTokenExpired()
                            // Cancels this Timer and its thread once the token expires.
                            this@apply.cancel()
                        }
                    } else if (timeLeft < TOKEN_EXPIRATION_WARNING_TIME) {
                        // token about to expire
                        Handler(Looper.getMainLooper()).post {
                            // Posted on every check that falls inside the window, so listeners can
                            // fire more than once.
                            notifyTokenAboutToExpire()
                        }
                    }
                }
            }, TOKEN_EXPIRATION_CHECK_INTERVAL, TOKEN_EXPIRATION_CHECK_INTERVAL)
        }
    }
}
