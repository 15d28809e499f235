/*
 * Maps each deployment environment to its three endpoints: the products API base, the mobile web
 * page to load, and the analytics API. Config picks one entry by uppercased name.
 */
package com.zalsavel.cello_sdk.managers

internal enum class Environment(
    val apiUrl: String,
    val webUrl: String,
    val analyticsUrl: String,
) {
    DEV(
        "https://share.dev.cello.so/api/products",
        "https://assets.dev.cello.so/mobile/v1/index.html",
        "https://share.dev.cello.so/api-analytics",
    ),
    STAGE(
        "https://share.stage.cello.so/api/products",
        "https://assets.stage.cello.so/mobile/v1/index.html",
        "https://share.stage.cello.so/api-analytics",
    ),
    DEMO(
        "https://share.demo.cello.so/api/products",
        "https://assets.demo.cello.so/mobile/v1/index.html",
        "https://share.demo.cello.so/api-analytics",
    ),
    SANDBOX(
        "https://share.sandbox.cello.so/api/products",
        "https://assets.sandbox.cello.so/mobile/v1/index.html",
        "https://share.sandbox.cello.so/api-analytics",
    ),
    /**
     * Config falls back to this entry when neither the explicit name nor the resource names an
     * entry.
     */
    PROD(
        "https://share.cello.so/api/products",
        "https://assets.cello.so/mobile/v1/index.html",
        "https://share.cello.so/api-analytics",
    ),
    LOCAL(
        "https://10.0.2.2:5500/api/products",
        "https://10.0.2.2:3334/index.html",
        "https://10.0.2.2:5600/api-analytics",
    ),
}
