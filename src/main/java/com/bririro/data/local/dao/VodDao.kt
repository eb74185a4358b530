package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.SeriesEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MovieDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(movies: List<MovieEntity>)

    @Query("SELECT COUNT(*) FROM movies WHERE providerId = :providerId")
    suspend fun countByProvider(providerId: Long): Int

    @Query("DELETE FROM movies WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)
}

@Dao
interface SeriesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(series: List<SeriesEntity>)

    @Query("SELECT COUNT(*) FROM series WHERE providerId = :providerId")
    suspend fun countByProvider(providerId: Long): Int

    @Query("DELETE FROM series WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)
}
