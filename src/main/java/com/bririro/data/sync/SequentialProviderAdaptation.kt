/*
 * Pairs a remember-sequential flag with a healthy-streak count as one immutable value.
 */
package com.bririro.data.sync

data class SequentialProviderAdaptation(
    val rememberSequential: Boolean,
    val healthyStreak: Int
)
