/*
 * Room DAO with no queries; ResumePointDao_Impl is its implementation.
 */
package dao

import androidx.room.Dao

@Dao
interface ResumePointDao
