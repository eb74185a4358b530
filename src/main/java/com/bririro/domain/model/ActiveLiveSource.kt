/*
 * Live TV picks its content by a source id or by a combined profile id. Each profile member links
 * one profile to one M3U source.
 */
package com.bririro.domain.model

/**
 * What Live TV shows: one source, or a combined M3U profile that merges several M3U sources.
 */
sealed interface ActiveLiveSource {
    /**
     * Holds only an id, so two values are equal exactly when their ids match.
     */
    data class ProviderSource(val providerId: Long) : ActiveLiveSource

    /**
     * Its members are the CombinedM3uProfileMember entries that carry this profileId.
     */
    data class CombinedM3uSource(val profileId: Long) : ActiveLiveSource
}

/**
 * One M3U source in a combined M3U profile. Disabled members stay in the profile but add no
 * channels. [priority] orders the members.
 */
data class CombinedM3uProfileMember(
    val profileId: Long,
    val providerId: Long,
    val providerName: String = "",
    val enabled: Boolean = true,
    val priority: Int = 0
)
