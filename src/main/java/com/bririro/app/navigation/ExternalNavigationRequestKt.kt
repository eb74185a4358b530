@file:JvmName("ExternalNavigationRequestKt")

package com.bririro.app.navigation

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal fun String.pathSegments(): List<String> {
    return substringBefore('?')
        .split('/')
        .filter { it.isNotBlank() }
}

internal fun String.queryParameters(): Map<String, String> {
    val queryPart = substringAfter('?', "")
    if (queryPart.isBlank()) return emptyMap()
    return queryPart.split('&')
        .mapNotNull { pair ->
            val key = pair.substringBefore('=', missingDelimiterValue = "")
            if (key.isBlank()) {
                null
            } else {
                key to URLDecoder.decode(pair.substringAfter('=', missingDelimiterValue = ""), StandardCharsets.UTF_8)
            }
        }
        .toMap()
}
