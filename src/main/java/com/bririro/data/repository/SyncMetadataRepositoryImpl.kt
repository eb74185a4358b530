/*
 * Reads and writes a source's sync metadata through SyncMetadataDao, mapping between rows and
 * domain objects. getMetadata gives null when the source has no row, and updateMetadata upserts,
 * so the first write creates it.
 */
package com.bririro.data.repository

import com.bririro.data.local.dao.SyncMetadataDao
import com.bririro.data.mapper.toDomain
import com.bririro.data.mapper.toEntity
import com.bririro.domain.model.SyncMetadata
import com.bririro.domain.repository.SyncMetadataRepository

class SyncMetadataRepositoryImpl(private val syncMetadataDao: SyncMetadataDao) : SyncMetadataRepository {
    override suspend fun getMetadata(providerId: Long): SyncMetadata? = syncMetadataDao.get(providerId)?.toDomain()

    override suspend fun updateMetadata(metadata: SyncMetadata) {
        syncMetadataDao.upsert(metadata.toEntity())
    }
}
