/*
 * Fetches a user's prepaid and postpaid transaction history from the backend through one shared
 * Ktor JSON client, and refreshes the local prepaid and postpaid price-list tables from the
 * tenant's active PPOB provider. Each sync asks the provider for products and returns 0 without
 * touching the table when the list is empty. Otherwise it clears the table and upserts one entity
 * per product. The prepaid sync also drops foreign-country types and computes a selling price from
 * per-type upsell amounts held in the session manager.
 */
package snr.keikopos.services

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.db.entities.MopulPricelistPostpaidEntity
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.shared.network.IAKPostpaidProduct
import snr.keikopos.shared.network.IAKProduct
import snr.keikopos.shared.ppob.hitungHargaJualPpob
import snr.keikopos.shared.ppob.PpobAktif

class MobilePulsaService {

    /**
     * Unknown JSON fields are skipped, and with coerceInputValues a null or unrecognised value for
     * a non-nullable field that has a default takes that default instead of failing the whole
     * list.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
    }

    /**
     * A network, server or parse failure is thrown to the caller, so "no history" (an empty list)
     * is never confused with "request failed".
     */
    suspend fun getPostpaidHistory(uid: String): List<MopulPostpaidModel> {
        return client.get("${BaseUrl.BASE_URL}/api/MopulPostpaid/uid/$uid").body()
    }

    /**
     * Same contract as the postpaid call: failures reach the caller rather than becoming an empty
     * list.
     */
    suspend fun getPrepaidHistory(uid: String): List<MopulPrepaidModel> {
        return client.get("${BaseUrl.BASE_URL}/api/MopulPrepaid/uid/$uid").body()
    }

    suspend fun syncPrepaidPricelistFromIak(sessionManager: SessionManager): Int {
        val db = DatabaseHelper.database
        val provider = PpobAktif.untukTenant()
        val products = provider.getPriceList()

        // Returning before deleteAll keeps the previously stored price list when the provider
        // hands back nothing.
        if (products.isEmpty()) return 0

        // Clearing first means products the provider no longer lists do not remain; only the
        // filtered products are written back below.
        db.moPulPriceListDao().deleteAll()

        val excludedTypes = setOf(
            "esiminternational","malaysia","singapore","thailand","philipines"
        )

        // Filter out excluded pulsa types + build upsell map.
        val filteredProducts = products.filter {
            // Types are lowercased and trimmed before comparing, so " Malaysia " is excluded; a
            // null type gives null, which is not in the set, so that product is kept.
            it.pulsa_type?.lowercase()?.trim() !in excludedTypes
        }

        // Each session upsell is text; an empty or non-numeric value such as "abc" becomes 0.0
        // rather than failing the sync.
        val pulsa = sessionManager.pulsaUpsell.toDoubleOrNull() ?: 0.0
        val upsells = mapOf(
            "pulsa" to pulsa,
            ""      to pulsa, // type kosong memakai upsell pulsa
            "data" to (sessionManager.dataUpsell.toDoubleOrNull() ?: 0.0),
            "pln" to (sessionManager.plnUpsell.toDoubleOrNull() ?: 0.0),
            "etoll" to (sessionManager.etollUpsell.toDoubleOrNull() ?: 0.0),
            "voucher" to (sessionManager.voucherUpsell.toDoubleOrNull() ?: 0.0),
            "game" to (sessionManager.gameUpsell.toDoubleOrNull() ?: 0.0),
            "pgn" to (sessionManager.pgnUpsell.toDoubleOrNull() ?: 0.0),
            "emeterai" to (sessionManager.emeteraiUpsell.toDoubleOrNull() ?: 0.0),
            "postpaid" to (sessionManager.postpaidUpsell.toDoubleOrNull() ?: 0.0)
        )
        val upsellLainnya = sessionManager.otherUpsell.toDoubleOrNull() ?: 0.0

        for (p in filteredProducts) {
            val harga = hitungHargaJualPpob(
                hargaModal = p.pulsa_price ?: 0.0,
                pulsaType = p.pulsa_type,
                upsells = upsells,
                upsellLainnyaValue = upsellLainnya,
            )
            // Code and nickname both take the provider code, or an empty string when it is absent.
            // Blank names and descriptions are stored as null, and harga_beli keeps the raw
            // provider price beside the computed harga.
            val entity = MoPulPriceListEntity(
                code = p.pulsa_code ?: "",
                nickname = p.pulsa_code ?: "",
                op = p.pulsa_op,
                nama = p.pulsa_nama?.takeIf { it.isNotBlank() },
                nominal = p.pulsa_nominal,
                deskripsi = p.pulsa_deskripsi?.takeIf { it.isNotBlank() },
                harga = harga,
                type = p.pulsa_type,
                masaaktif = p.masaaktif,
                harga_beli = p.pulsa_price ?: 0.0
            )
            db.moPulPriceListDao().upsert(entity)
        }

        // The count covers only the filtered products, so the dropped foreign types are not
        // included.
        return filteredProducts.size
    }

    suspend fun syncPostpaidPricelistFromIak(sessionManager: SessionManager): Int {
        val db = DatabaseHelper.database
        val provider = PpobAktif.untukTenant()
        val products = provider.getPostpaidPriceList()

        if (products.isEmpty()) return 0

        db.mopulPricelistPostpaidDao().deleteAll()

        for (p in products) {
            // Unlike the prepaid sync, no type is excluded and no price is stored; the type is
            // lowercased and trimmed before saving.
            val entity = MopulPricelistPostpaidEntity(
                code = p.code ?: "",
                nickname = p.code ?: "",
                nama = p.name,
                type = p.type?.lowercase()?.trim()
            )
            db.mopulPricelistPostpaidDao().upsert(entity)
        }

        return products.size
    }

}
