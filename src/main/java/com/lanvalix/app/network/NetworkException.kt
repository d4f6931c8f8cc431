package com.lanvalix.app.network

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException

/**
 * Returns true when [ex] is a transport failure, where retrying
 * against a backup URL has a real chance of succeeding:
 *
 * - DNS failure / unknown host
 * - TLS handshake / certificate failure
 * - Connect failure
 * - Socket timeout
 * - Any other IOException
 *
 * HTTP non-2xx responses (4xx / 5xx) are not exceptions and so are
 * never failover triggers.
 */
fun isFailoverEligible(ex: Exception): Boolean = when (ex) {
    is UnknownHostException -> true
    // SSLException family — handshake / cert failures.
    is SSLException -> true
    is CertificateException -> true
    // Explicit TCP connect failure.
    is ConnectException -> true
    // `SocketTimeoutException` is also an `IOException`; the catch-all
    // below covers it, but the type is named explicitly for readability.
    is SocketTimeoutException -> true
    // Catch-all for anything else IO-shaped (broken pipe, reset, etc.).
    is IOException -> true
    else -> false
}
