package com.bririro.app.navigation

sealed interface ExternalNavigationRequest {
    data class Destination(val destination: ExternalDestination) : ExternalNavigationRequest
    data class Search(val query: String) : ExternalNavigationRequest
    data class Player(val request: PlayerNavigationRequest) : ExternalNavigationRequest
    data class ImportM3u(val uri: String) : ExternalNavigationRequest
    data class ImportBackup(val uri: String) : ExternalNavigationRequest
}
