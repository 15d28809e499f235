/*
 * Immutable value holder for optional user name and email fields, each defaulting to null.
 */
package com.zalsavel.cello_sdk

data class ProductUserDetails(
    val firstName: String? = null,
    val lastName: String? = null,
    val fullName: String? = null,
    val email: String? = null,
)
