/*
 * Builds JavaScript snippets that call the Cello widget inside the WebView. Each subclass renders
 * one named command as a function pushed onto window.cello.cmd. Every value is passed as a
 * single-quoted string literal after escaping with toJsLiteral.
 */
package com.zalsavel.cello_sdk.managers

// Escapes a value for use inside a single-quoted JavaScript string literal
private fun String.toJsLiteral(): String =
    replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

sealed class WebCommand {
    // Backslashes are escaped before quotes and newlines, so the backslashes added for those are
    // not doubled; it's becomes it\'s.
    abstract fun toScript(): String

    data class UpdateToken(val token: String) : WebCommand() {
        override fun toScript(): String =
            "window.cello.cmd.push(function () { window.Cello('updateToken', '${token.toJsLiteral()}'); });"
    }

    // Both values go into one object literal, so a quote inside either value cannot end the object
    // early.
    data class ReinitializeWidget(val productId: String, val token: String) : WebCommand() {
        override fun toScript(): String =
            "window.cello.cmd.push(function () { window.Cello('_reinitializeWidget', {productId: '${productId.toJsLiteral()}', token: '${token.toJsLiteral()}'}); });"
    }

    data class SetThemeMode(val mode: String) : WebCommand() {
        override fun toScript(): String =
            "window.cello.cmd.push(function () { window.Cello('setThemeMode', '${mode.toJsLiteral()}'); });"
    }

    data class ChangeLanguage(val language: String) : WebCommand() {
        override fun toScript(): String =
            "window.cello.cmd.push(function () { window.Cello('changeLanguage', '${language.toJsLiteral()}'); });"
    }
}
