package com.bririro.data.remote.xtream

import java.io.IOException

/**
 * A failed Xtream Codes call. The provider setup screen tells the kinds apart with `is` checks
 * along the failure's cause chain, so a network failure keeps its [IOException] as [cause].
 */
sealed class XtreamException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The panel refused the credentials: `user_info.auth == 0`, or HTTP 401/403. */
class XtreamAuthenticationException(message: String = "Invalid username or password") : XtreamException(message)

/** The panel could not be reached or the connection broke (connect, timeout, unknown host, TLS...). */
class XtreamNetworkException(message: String, cause: IOException) : XtreamException(message, cause)

/** The panel answered with something that is not the expected JSON. */
class XtreamParsingException(message: String, cause: Throwable? = null) : XtreamException(message, cause)

/** The panel answered with a non-2xx HTTP status other than 401/403. */
class XtreamRequestException(val statusCode: Int, message: String) : XtreamException(message)

/** The answer grew past [limitBytes]; the read was stopped there. */
class XtreamResponseTooLargeException(val limitBytes: Long) :
    XtreamException("Response larger than $limitBytes bytes")
