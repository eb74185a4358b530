/*
 * Wraps an operation's outcome: Success carries data, Error a message and optional cause, and
 * Loading nothing.
 */
package com.bririro.domain.model

/**
 * The outcome of an operation. `when` over a Result lists exactly these three cases.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()

    data class Error(val message: String, val exception: Throwable? = null) : Result<Nothing>()

    data object Loading : Result<Nothing>()
}
