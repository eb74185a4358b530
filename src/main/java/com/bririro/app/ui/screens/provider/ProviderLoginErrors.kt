/*
 * Turns a failed source save into one message for the user by walking the exception and every
 * cause under it. `causeChain` builds the walk with FindCauseCauseSelector, and each source kind
 * tests its own predicate objects against that chain in a fixed order. The first check that any
 * cause passes wins. When none match, the exception's own message is used, then a generic text.
 * Message texts are shared constants, so the same failure reads alike for each kind.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.data.remote.xtream.XtreamRequestException

/** The failure and every cause under it, outermost first. */
private fun Throwable.causeChain(): Sequence<Throwable> = generateSequence(this) { FindCauseCauseSelector.invoke(it) }

/** Whether the failure or a cause under it passes [check] (the login checks' own form). */
private fun Throwable.hasCause(check: kotlin.jvm.functions.Function1<Any?, Boolean>): Boolean =
    causeChain().any { check.invoke(it) }

/**
 * Both `hasCause` overloads take a Function1 and erase to the same JVM signature, so without this
 * name the two declarations would clash.
 */
@JvmName("hasCauseMatching")
private fun Throwable.hasCause(check: (Throwable?) -> Boolean): Boolean = causeChain().any(check)

/**
 * The message a failed save shows. Causes are tested from the most specific kind down: a peer
 * that failed verification before other SSL failures, a timeout before other interrupted I/O,
 * no route before a refused connection.
 */
internal fun loginFailureMessage(sourceType: ProviderSetupViewModel.SetupSourceType, error: Throwable): String =
    when (sourceType) {
        // The M3U kind covers both the URL tab and the file tab.
        ProviderSetupViewModel.SetupSourceType.XTREAM -> xtreamLoginFailureMessage(error)
        ProviderSetupViewModel.SetupSourceType.STALKER -> stalkerLoginFailureMessage(error)
        ProviderSetupViewModel.SetupSourceType.M3U -> playlistFailureMessage(error)
    }

/**
 * `when` stops at the first check a cause passes, so moving a line changes which message wins when
 * a chain passes several checks. When nothing matches, the first cause XtreamLoginRequestFinder
 * accepts is cast to XtreamRequestException and reported with its HTTP status.
 */
private fun xtreamLoginFailureMessage(error: Throwable): String = when {
    error.hasCause(XtreamLoginCredentialDecryptionCheck) -> CREDENTIALS_UNREADABLE
    error.hasCause(XtreamLoginAuthenticationCheck) -> "Login failed: check the username and password."
    error.hasCause(XtreamLoginResponseTooLargeCheck) -> "The server's answer is too large to load."
    error.hasCause(XtreamLoginParsingCheck) -> "The server's answer could not be read. Check that this is an Xtream Codes server."
    error.hasCause(XtreamLoginSslPeerUnverifiedCheck) -> PEER_UNVERIFIED
    error.hasCause(XtreamLoginCertificateCheck) -> CERTIFICATE
    error.hasCause(XtreamLoginSslCheck) -> SSL
    error.hasCause(UnknownHostExceptionCheck) -> UNKNOWN_HOST
    error.hasCause(XtreamLoginNoRouteCheck) -> NO_ROUTE
    error.hasCause(ConnectExceptionCheck) -> CONNECT
    error.hasCause(XtreamLoginSocketTimeoutCheck) -> TIMEOUT
    error.hasCause(InterruptedIOExceptionCheck) -> INTERRUPTED
    error.hasCause(XtreamLoginNetworkCheck) -> NETWORK
    else -> error.causeChain().firstOrNull { XtreamLoginRequestFinder.invoke(it) }?.let { requestFailureMessage(it as XtreamRequestException) }
        ?: error.message ?: UNKNOWN
}

/**
 * Stalker has no authentication, parsing, size or general network checks, so those failures fall
 * through to the exception's message.
 */
private fun stalkerLoginFailureMessage(error: Throwable): String = when {
    error.hasCause(StalkerLoginCredentialDecryptionCheck) -> CREDENTIALS_UNREADABLE
    error.hasCause(StalkerLoginSslPeerUnverifiedCheck) -> PEER_UNVERIFIED
    error.hasCause(StalkerLoginCertificateCheck) -> CERTIFICATE
    error.hasCause(StalkerLoginSslCheck) -> SSL
    error.hasCause(StalkerLoginUnknownHostCheck) -> UNKNOWN_HOST
    error.hasCause(StalkerLoginNoRouteCheck) -> NO_ROUTE
    error.hasCause(StalkerLoginConnectCheck) -> CONNECT
    error.hasCause(StalkerLoginSocketTimeoutCheck) -> TIMEOUT
    error.hasCause(StalkerLoginInterruptedIoCheck) -> INTERRUPTED
    else -> error.message ?: UNKNOWN
}

/**
 * Only three checks apply here, and interrupted I/O is reported with the TIMEOUT text rather than
 * INTERRUPTED.
 */
private fun playlistFailureMessage(error: Throwable): String = when {
    error.hasCause(UnknownHostExceptionCheck) -> UNKNOWN_HOST
    error.hasCause(ConnectExceptionCheck) -> CONNECT
    error.hasCause(InterruptedIOExceptionCheck) -> TIMEOUT
    else -> error.message ?: UNKNOWN
}

/**
 * For example, a status of 403 gives "The server refused the request (HTTP 403)."
 */
private fun requestFailureMessage(error: XtreamRequestException): String =
    "The server refused the request (HTTP ${error.statusCode})."

/**
 * Returned first for both Xtream and Stalker, before any network cause is looked at.
 */
private const val CREDENTIALS_UNREADABLE = "The saved password could not be read. Enter it again."
private const val PEER_UNVERIFIED = "The server's identity could not be verified."
private const val CERTIFICATE = "The server's certificate is not valid."
private const val SSL = "A secure connection to the server failed."
private const val UNKNOWN_HOST = "Server not found. Check the address."
private const val NO_ROUTE = "The server cannot be reached from this network."
private const val CONNECT = "Could not connect to the server."
private const val TIMEOUT = "The server took too long to answer."
private const val INTERRUPTED = "The connection was interrupted."
private const val NETWORK = "A network error stopped the login."
private const val UNKNOWN = "The source could not be added."
