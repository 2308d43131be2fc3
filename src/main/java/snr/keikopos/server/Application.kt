/*
 * Ktor module for the local LAN server, serving the hosted tenant's database. Each handler decodes
 * its body with bacaJson and resolves the tenant database with dbTenant or dbDanKanal. When one of
 * these helpers returns null, it has already sent the error reply, so the handler only returns.
 * Database work runs on Dispatchers.IO. After a write, kabariPerangkatLain sends an EventSignal
 * through PusatIsyarat to the tenant's open /events sockets. Cloud account and license routes
 * always answer 403.
 */
package snr.keikopos.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.barisSejak
import snr.keikopos.db.idYangAda
import snr.keikopos.db.kanalSinkron
import snr.keikopos.db.terapkanBaris
import snr.keikopos.models.LoginRequest
import snr.keikopos.models.RegistrySeedRequest
import snr.keikopos.services.EventSignal
import snr.keikopos.services.SimpleApiResponse

/**
 * This one configuration serves both bacaJson and ContentNegotiation. Unknown fields are ignored,
 * lenient JSON is accepted, and encodeDefaults makes replies include fields left at their
 * defaults.
 */
private val jsonServer = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
}

/** Badan `/api/whatsapp/message` yang dikirim AuthService.sendWhatsAppMessage. */
@Serializable
private data class PesanWhatsApp(val phone: String, val message: String, val appName: String? = null)

/**
 * Sent with 403 by tolakLayananCloud for every cloud-only route.
 */
private const val PESAN_DITOLAK =
    "Layanan akun & lisensi cloud tidak tersedia di server lokal: status lisensi dan langganan tidak diubah di sini."

/**
 * Server lokal KeikoPOS (mode LAN): rute yang dipanggil aplikasi, dilayani dari database tenant
 * yang di-host [RegistryService].
 */
fun Application.module() {
    // Lets call.respond serialize SimpleApiResponse, model lists and LoginBootstrapResponse with
    // jsonServer.
    install(ContentNegotiation) { json(jsonServer) }
    // Sockets are pinged every 20 seconds, and the 60-second timeout ends sessions that stop
    // answering.
    install(WebSockets) {
        pingPeriod = 20.seconds
        timeout = 60.seconds
    }

    routing {
        route("/api/Auth") {
            post("/registry-seed") {
                // bacaJson has already answered 400 on a bad body, so the handler just returns.
                val req = bacaJson<RegistrySeedRequest>() ?: return@post
                // seed returns null on success or a rejection message, which is sent back with 409
                // Conflict.
                val tolak = withContext(Dispatchers.IO) { RegistryService.seed(req.email, req.licenseToken) }
                if (tolak == null) {
                    call.respond(SimpleApiResponse(success = true, message = "Registry tersimpan"))
                } else {
                    call.respond(HttpStatusCode.Conflict, SimpleApiResponse(success = false, message = tolak))
                }
            }
            post("/login-master") {
                val req = bacaJson<LoginRequest>() ?: return@post
                // masuk picks both status and body (503, 404, 401 or 200), so they are forwarded
                // unchanged.
                val (status, hasil) = withContext(Dispatchers.IO) { LoginLokal.masuk(req.email, req.password) }
                call.respond(status, hasil)
            }
            // Akun & lisensi cloud tidak dibangun ulang: selalu ditolak.
            post("/refresh-license") { tolakLayananCloud() }
            post("/update-subscription") { tolakLayananCloud() }
        }
        // Rejected like the Auth license routes above.
        post("/api/UsersMaster/register-with-otp") { tolakLayananCloud() }

        // Pengganti gateway pesan: pesan disimpan di outbox database tenant yang di-host.
        post("/api/whatsapp/message") {
            // Uses the hosted tenant rather than an email from the path. The check comes before
            // the body is read, so a 503 leaves the body unread.
            val db = RegistryService.dbUntuk(RegistryService.hostTenantEmail())
            if (db == null) {
                call.respondText("Server lokal belum meng-host tenant", status = HttpStatusCode.ServiceUnavailable)
                return@post
            }
            val pesan = bacaJson<PesanWhatsApp>() ?: return@post
            // antreWhatsApp returns the queued message id, which is echoed in the reply text.
            val id = withContext(Dispatchers.IO) { TabelServer.antreWhatsApp(db, pesan.phone, pesan.message, pesan.appName) }
            call.respond(SimpleApiResponse(success = true, message = "Pesan masuk antrean ($id)"))
        }

        // The {email} segment is read by dbTenant, kabariPerangkatLain and the socket route to
        // find the tenant.
        route("/{email}/api") {
            get("/Users") {
                val db = dbTenant() ?: return@get
                // DataTenant.users is a plain function, so it is moved onto Dispatchers.IO here.
                // perusahaan and hakAkses are suspend functions and are called directly.
                call.respond(withContext(Dispatchers.IO) { DataTenant.users(db) })
            }
            get("/Perusahaan") {
                val db = dbTenant() ?: return@get
                call.respond(DataTenant.perusahaan(db))
            }
            post("/Perusahaan") {
                val db = dbTenant() ?: return@post
                val req = bacaJson<snr.keikopos.models.CreatePerusahaanRequest>() ?: return@post
                // The save completes before the signal, so a device that pulls on receiving it
                // finds the new row.
                DataTenant.simpanPerusahaan(db, req)
                kabariPerangkatLain("perusahaan")
                call.respond(SimpleApiResponse(success = true, message = "Perusahaan tersimpan"))
            }
            get("/HakAkses") {
                val db = dbTenant() ?: return@get
                call.respond(DataTenant.hakAkses(db))
            }
            post("/HakAkses") {
                val db = dbTenant() ?: return@post
                val req = bacaJson<snr.keikopos.models.HakAksesModel>() ?: return@post
                DataTenant.simpanHakAkses(db, req)
                kabariPerangkatLain("hak_akses")
                call.respond(SimpleApiResponse(success = true, message = "Hak Akses tersimpan"))
            }
            get("/MopulPrepaid/uid/{uid}") {
                val db = dbTenant() ?: return@get
                // A missing uid becomes an empty string and is still passed to the history query.
                val uid = call.parameters["uid"].orEmpty()
                call.respond(withContext(Dispatchers.IO) { TabelServer.riwayatPrepaid(db, uid) })
            }
            get("/MopulPostpaid/uid/{uid}") {
                val db = dbTenant() ?: return@get
                val uid = call.parameters["uid"].orEmpty()
                call.respond(withContext(Dispatchers.IO) { TabelServer.riwayatPostpaid(db, uid) })
            }

            // {kanal} must be one of kanalSinkron(); otherwise dbDanKanal answers 404.
            route("/sync/{kanal}") {
                post("/push") {
                    val (db, kanal) = dbDanKanal() ?: return@post
                    // The body must be a JSON array whose elements are taken as row objects.
                    val baris = bacaJson<JsonArray>()?.map { it.jsonObject } ?: return@post
                    // terapkanBaris applies the rows with the synced value from
                    // RegistryService.syncedBarisMasuk() and stempel = true, and returns how many
                    // it accepted. Other devices are signalled only when that count is above 0: a
                    // push of 3 rows with none accepted sends no signal.
                    val diterima = withContext(Dispatchers.IO) { terapkanBaris(db, kanal, baris, RegistryService.syncedBarisMasuk(), stempel = true) }
                    if (diterima > 0) kabariPerangkatLain(kanal)
                    // Reply shape is {"diterima": n}.
                    call.respondJson(buildJsonObject { put("diterima", diterima) }.toString())
                }
                get("/pull") {
                    val (db, kanal) = dbDanKanal() ?: return@get
                    // A missing or non-numeric sejak falls back to 0.
                    val sejak = call.request.queryParameters["sejak"]?.toLongOrNull() ?: 0L
                    val baris = withContext(Dispatchers.IO) { barisSejak(db, kanal, sejak) }
                    call.respondJson(JsonArray(baris).toString())
                }
                post("/cek") {
                    val (db, kanal) = dbDanKanal() ?: return@post
                    // Each element's primitive content is taken as an id. The reply lists the ids
                    // the server lacks: sending ["a","b"] when only "a" exists returns ["b"].
                    val ids = bacaJson<JsonArray>()?.map { it.jsonPrimitive.content } ?: return@post
                    val ada = withContext(Dispatchers.IO) { idYangAda(db, kanal, ids) }
                    call.respondJson(JsonArray(ids.filter { it !in ada }.map { JsonPrimitive(it) }).toString())
                }
            }

            // Isyarat realtime: server mengirim EventSignal; "PING" dari klien dijawab "PONG".
            webSocket("/events") {
                // The socket is closed with VIOLATED_POLICY, before any registration, when the
                // path email is absent or not hosted here.
                val email = call.parameters["email"]
                if (email == null || RegistryService.dbUntuk(email) == null) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "tenant tidak di-host server ini"))
                    return@webSocket
                }
                // A missing device query parameter registers as an empty id. The handle returned
                // here is what lepas needs later.
                val sambungan = PusatIsyarat.daftarkan(email, call.request.queryParameters["device"].orEmpty(), this)
                try {
                    for (frame in incoming) {
                        // Only a text frame that reads PING after trimming, in any case, gets
                        // PONG; all other frames are read and dropped.
                        if (frame is Frame.Text && frame.readText().trim().equals("PING", ignoreCase = true)) {
                            send(Frame.Text("PONG"))
                        }
                    }
                } finally {
                    // Runs when the incoming channel ends or fails, so a dropped socket no longer
                    // receives signals.
                    PusatIsyarat.lepas(sambungan)
                }
            }
        }
    }
}

private suspend fun RoutingContext.tolakLayananCloud() {
    call.respondText(PESAN_DITOLAK, status = HttpStatusCode.Forbidden)
}

/** Baca badan JSON; badan yang tidak terbaca dijawab 400 dan hasilnya null. */
private suspend inline fun <reified T> RoutingContext.bacaJson(): T? {
    // The whole body is read as text once. If decoding fails, the exception message goes back with
    // 400 and the caller gets null; the caller must not respond again.
    val teks = call.receiveText()
    return try {
        jsonServer.decodeFromString<T>(teks)
    } catch (e: Exception) {
        call.respondText("Badan permintaan tidak terbaca: ${e.message}", status = HttpStatusCode.BadRequest)
        null
    }
}

/** Database tenant `{email}` bila tenant itu yang di-host; selain itu dijawab 404. */
private suspend fun RoutingContext.dbTenant(): KeikoDatabase? {
    // A missing email parameter is passed on as null to dbUntuk.
    val db = RegistryService.dbUntuk(call.parameters["email"])
    if (db == null) call.respondText("Tenant tidak di-host server ini", status = HttpStatusCode.NotFound)
    return db
}

/**
 * Answers 404 either for an unhosted tenant, through dbTenant, or for a kanal outside
 * kanalSinkron(), e.g. /x/api/sync/foo/pull.
 */
private suspend fun RoutingContext.dbDanKanal(): Pair<KeikoDatabase, String>? {
    val db = dbTenant() ?: return null
    val kanal = call.parameters["kanal"].orEmpty()
    if (kanal !in kanalSinkron()) {
        call.respondText("Kanal tidak dikenal: $kanal", status = HttpStatusCode.NotFound)
        return null
    }
    return db to kanal
}

/** Kabari perangkat lain tenant ini lewat soket isyarat; pengirim dikenali dari X-Device-Id. */
private suspend fun RoutingContext.kabariPerangkatLain(kanal: String) {
    // Without an email path parameter nothing is sent. A missing X-Device-Id header is sent as an
    // empty deviceId.
    val email = call.parameters["email"] ?: return
    PusatIsyarat.kirim(email, EventSignal(entity = kanal, deviceId = call.request.headers["X-Device-Id"].orEmpty()))
}

/**
 * Sends text that is already serialized JSON (JsonArray or JsonObject strings) as
 * application/json, bypassing ContentNegotiation.
 */
private suspend fun ApplicationCall.respondJson(teks: String) {
    respondText(teks, ContentType.Application.Json)
}
