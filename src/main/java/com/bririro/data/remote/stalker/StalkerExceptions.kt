package com.bririro.data.remote.stalker

/**
 * A failed Stalker portal call. Network failures are not wrapped: the OkHttp IOException
 * (ConnectException, SocketTimeoutException, UnknownHostException, SSLException...) reaches the
 * caller as it is, and the provider setup screen tests for it along the cause chain.
 */
sealed class StalkerException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The portal does not know [macAddress]: `get_profile` without `id` or with a non-zero status, or HTTP 401/403. */
class StalkerAuthenticationException(val macAddress: String) :
    StalkerException("This device's MAC address $macAddress is not registered on the portal.")

/** The portal answered with a non-2xx HTTP status other than 401/403. */
class StalkerRequestException(val statusCode: Int) :
    StalkerException("The portal refused the request (HTTP $statusCode).")

/** The portal answered with something that is not the expected JSON, or gave no token or no link. */
class StalkerParsingException(message: String, cause: Throwable? = null) : StalkerException(message, cause)
