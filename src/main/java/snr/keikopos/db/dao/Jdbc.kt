package snr.keikopos.db.dao

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

/** Isi parameter `?` berurutan; Boolean disimpan 0/1. */
internal fun PreparedStatement.isi(nilai: Array<out Any?>) {
    // JDBC parameters are 1-based, hence i + 1.
    nilai.forEachIndexed { i, v ->
        when (v) {
            null -> setObject(i + 1, null)
            is Boolean -> setInt(i + 1, if (v) 1 else 0)
            else -> setObject(i + 1, v)
        }
    }
}

/** Jalankan INSERT/UPDATE/DELETE dengan parameter; hasil = jumlah baris yang berubah. */
internal fun Connection.jalankan(sql: String, vararg nilai: Any?): Int =
    prepareStatement(sql).use { st -> st.isi(nilai); st.executeUpdate() }

/** Jalankan SELECT dengan parameter; tiap baris dibaca oleh [baca]. */
internal fun <T> Connection.kueri(sql: String, vararg nilai: Any?, baca: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { st ->
        st.isi(nilai)
        // Both the result set and the statement are closed before returning, so every row is read
        // here.
        st.executeQuery().use { rs -> buildList { while (rs.next()) add(baca(rs)) } }
    }

