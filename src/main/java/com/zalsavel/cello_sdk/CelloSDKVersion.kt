/*
 * Holds the SDK's version string as a compile-time constant for internal use.
 */
package com.zalsavel.cello_sdk

internal object CelloSDKVersion {
    const val VERSION = "0.12.0"
}
