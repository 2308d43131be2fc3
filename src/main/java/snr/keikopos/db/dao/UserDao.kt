/*
 * Reads and writes the users table of a KeikoDatabase, running each SQL statement through db.io on
 * connection c. selectUnsynced turns every row with synced = 0 into a UserEntity. upsert writes
 * one entity, and deleteAll empties the table.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity

class UserDao(private val db: KeikoDatabase) {

    /** User yang berubah lokal dan belum terkirim ke server. */
    suspend fun selectUnsynced(): List<UserEntity> = db.io { c ->
        c.kueri("SELECT * FROM users WHERE synced = 0") { rs ->
            UserEntity(
                rs.getString("id"), rs.getString("userId"), rs.getString("userName"), rs.getString("password"),
                rs.getString("level"), rs.getLong("rowVersion"), rs.getInt("isDeleted"), rs.getInt("synced"),
            )
        }
    }

    /**
     * INSERT OR REPLACE swaps out a clashing row whole, so every column, synced included, comes
     * from u.
     */
    suspend fun upsert(u: UserEntity) {
        db.io { c ->
            c.jalankan(
                "INSERT OR REPLACE INTO users (id, userId, userName, password, level, rowVersion, isDeleted, synced) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                u.id, u.userId, u.userName, u.password, u.level, u.rowVersion, u.isDeleted, u.synced,
            )
        }
    }

    /**
     * Removes every row whatever its synced flag, so unsent local changes go too.
     */
    suspend fun deleteAll() {
        db.io { c -> c.jalankan("DELETE FROM users") }
    }
}
