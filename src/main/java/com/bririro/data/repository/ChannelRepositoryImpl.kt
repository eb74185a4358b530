/*
 * Adapts the channel DAO to the domain channel repository. Category listings stay live: each DAO
 * emission is remapped to domain channels. Resetting a channel's error count returns a Result
 * instead of throwing.
 */
package com.bririro.data.repository

import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Result
import com.bririro.domain.repository.ChannelRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ChannelRepositoryImpl(private val channelDao: ChannelDao) : ChannelRepository {
    override fun getChannelsByCategory(providerId: Long, categoryId: Long): Flow<List<Channel>> =
        channelDao.getByCategory(providerId, categoryId).map { list -> list.map { it.toDomain() } }

    /**
     * Turns any thrown error into Result.Error, using "reset failed" when the throwable has no
     * message.
     */
    override suspend fun resetChannelErrorCount(channelId: Long): Result<Unit> =
        runCatching { channelDao.resetErrorCount(channelId) }
            .fold({ Result.Success(Unit) }, { Result.Error(it.message ?: "reset failed", it) })
}
