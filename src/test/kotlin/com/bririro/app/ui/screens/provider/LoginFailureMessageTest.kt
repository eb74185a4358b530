/*
 * Plain JUnit tests of loginFailureMessage, the text the provider setup screen shows when saving a
 * source fails. Xtream failures are mapped by exception kind and by IO causes wrapped inside
 * XtreamNetworkException. M3U failures name the same network causes or show the exception's own
 * message.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.app.ui.screens.provider.ProviderSetupViewModel.SetupSourceType
import com.bririro.data.remote.xtream.XtreamAuthenticationException
import com.bririro.data.remote.xtream.XtreamNetworkException
import com.bririro.data.remote.xtream.XtreamParsingException
import com.bririro.data.remote.xtream.XtreamRequestException
import com.bririro.data.security.CredentialDecryptionException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import org.junit.Assert.assertEquals
import org.junit.Test

/** The message a failed save shows walks the cause chain, most specific kind first. */
class LoginFailureMessageTest {
    private fun xtream(error: Throwable) = loginFailureMessage(SetupSourceType.XTREAM, error)
    /**
     * Wraps the IO failure as the cause of an XtreamNetworkException, so each check goes through
     * the cause chain rather than the thrown type.
     */
    private fun network(cause: IOException) = XtreamNetworkException("network", cause)

    @Test
    fun xtreamFailuresMapFromTheirCauses() {
        assertEquals("Login failed: check the username and password.", xtream(XtreamAuthenticationException("bad")))
        // The decryption failure is found one level down, under a plain RuntimeException.
        assertEquals("The saved password could not be read. Enter it again.", xtream(RuntimeException(CredentialDecryptionException("x"))))
        assertEquals("The server's answer could not be read. Check that this is an Xtream Codes server.", xtream(XtreamParsingException("x")))
        // The status from the request exception, 503 here, appears in the message.
        assertEquals("The server refused the request (HTTP 503).", xtream(XtreamRequestException(503, "x")))
        // A peer that failed verification is an SSL failure too, and is named before it.
        assertEquals("The server's identity could not be verified.", xtream(network(SSLPeerUnverifiedException("x"))))
        assertEquals("A secure connection to the server failed.", xtream(network(SSLException("x"))))
        // An SSLException whose cause is a CertificateException gets the certificate message, so
        // that check comes before the general secure-connection one.
        assertEquals("The server's certificate is not valid.", xtream(network(SSLException(CertificateException("x")))))
        // A timeout is interrupted I/O too, and is named before it.
        assertEquals("The server took too long to answer.", xtream(network(SocketTimeoutException("x"))))
        assertEquals("The connection was interrupted.", xtream(network(InterruptedIOException("x"))))
        // NoRouteToHostException and ConnectException are both SocketExceptions and neither
        // extends the other, so each gets its own message.
        assertEquals("The server cannot be reached from this network.", xtream(network(NoRouteToHostException("x"))))
        assertEquals("Could not connect to the server.", xtream(network(ConnectException("x"))))
        assertEquals("Server not found. Check the address.", xtream(network(UnknownHostException("x"))))
        // Any other IOException gets the general network message.
        assertEquals("A network error stopped the login.", xtream(network(IOException("x"))))
    }

    @Test
    fun playlistFailuresNameTheNetworkCauseOrPassTheMessageOn() {
        // M3U failures arrive unwrapped, and known network causes get the same text as for Xtream.
        assertEquals("Server not found. Check the address.", loginFailureMessage(SetupSourceType.M3U, UnknownHostException("x")))
        assertEquals("The server took too long to answer.", loginFailureMessage(SetupSourceType.M3U, SocketTimeoutException("x")))
        // An IOException of no named kind passes its own message through.
        assertEquals("This is not an M3U playlist.", loginFailureMessage(SetupSourceType.M3U, IOException("This is not an M3U playlist.")))
    }
}
