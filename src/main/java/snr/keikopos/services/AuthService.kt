/*
 * Wraps a single Ktor HTTP client and a shared kotlinx JSON configuration to call a backend for
 * master login, tenant-scoped lists of users, companies and access rights, saving access rights,
 * OTP registration, company creation, license refresh, subscription updates and WhatsApp messages,
 * plus an activation-code lookup on a separate fixed host. Tenant-scoped endpoints put the email
 * as the first path segment, and a bearer token is attached only when one is given and not blank.
 * Every network method catches exceptions and converts failures into a returned value (a result
 * object with success or ok false, an empty list, or null) instead of throwing, so callers must
 * inspect the result rather than rely on exceptions.
 */
package snr.keikopos.services

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import snr.keikopos.models.ActivationLookupResponse
import snr.keikopos.models.CreatePerusahaanRequest
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.LoginRequest
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.RegisterWithOtpRequest
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.models.UsersModel

class AuthService {
    /**
     * Decoding ignores unknown keys and accepts loosely formatted JSON, so responses with extra
     * fields still map onto the models; the same instance drives both the client's content
     * negotiation and the manual decodeFromString calls below.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Created once per AuthService and reused by every request it sends.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(json)
        }
        install(Logging) {
            // HEADERS level logs request and response headers but not bodies, so credentials sent
            // in request bodies stay out of the log, while the Authorization header value is
            // masked by the sanitizer.
            level = LogLevel.HEADERS
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }
    }

    /**
     * Every endpoint except the activation lookup is built from this root.
     */
    private fun getRootUrl(): String = BaseUrl.ROOT_URL

    /**
     * The body is read as text so it can be decoded manually both on success and on a JSON error
     * response; a non-JSON error gives a status message, e.g. a 502 HTML page yields "Server Error
     * (502)", and a JSON error body that fails to decode lands in the catch with the "Koneksi
     * Gagal:" prefix.
     */
    suspend fun loginMaster(email: String, password: String): LoginBootstrapResponse {
        return try {
            val response: HttpResponse = client.post("${getRootUrl()}/api/Auth/login-master") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(LoginRequest(email, password))
            }
            
            val rawBody = response.bodyAsText()
            if (response.status.isSuccess()) {
                json.decodeFromString<LoginBootstrapResponse>(rawBody)
            } else {
                 // Try to parse error if it looks like JSON
                if (response.contentType()?.match(ContentType.Application.Json) == true) {
                    json.decodeFromString<LoginBootstrapResponse>(rawBody)
                } else {
                    LoginBootstrapResponse(success = false, message = "Server Error (${response.status.value})")
                }
            }
        } catch (e: Exception) {
            LoginBootstrapResponse(success = false, message = "Koneksi Gagal: ${e.message}")
        }
    }

    /**
     * Returns an empty list for a non-2xx status, an undecodable body or a connection error, so
     * callers cannot tell "no users" apart from a failed request.
     */
    suspend fun getUsers(token: String? = null, email: String): List<UsersModel> {
        return try {
            // The email is inserted into the path as given, acting as the tenant scope.
            val response: HttpResponse = client.get("${getRootUrl()}/$email/api/Users") {
                accept(ContentType.Application.Json)
                // A null or blank token sends the request without an Authorization header.
                if (!token.isNullOrBlank()) {
                    bearerAuth(token)
                }
            }
            
            if (!response.status.isSuccess()) return emptyList()
            
            json.decodeFromString<List<UsersModel>>(response.bodyAsText())
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Follows the same pattern as getUsers: tenant path from email, optional bearer token, and an
     * empty list on any failure.
     */
    suspend fun getPerusahaan(token: String? = null, email: String): List<PerusahaanModel> {
        return try {
            val response: HttpResponse = client.get("${getRootUrl()}/$email/api/Perusahaan") {
                accept(ContentType.Application.Json)
                if (!token.isNullOrBlank()) {
                    bearerAuth(token)
                }
            }
            
            if (!response.status.isSuccess()) return emptyList()
            
            json.decodeFromString<List<PerusahaanModel>>(response.bodyAsText())
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Same request and failure handling as getUsers, decoding the body into access-rights models.
     */
    suspend fun getHakAkses(token: String? = null, email: String): List<HakAksesModel> {
        return try {
             val response: HttpResponse = client.get("${getRootUrl()}/$email/api/HakAkses") {
                accept(ContentType.Application.Json)
                if (!token.isNullOrBlank()) {
                    bearerAuth(token)
                }
            }
            
            if (!response.status.isSuccess()) return emptyList()
            
            json.decodeFromString<List<HakAksesModel>>(response.bodyAsText())
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * On success the message is a fixed text; on failure the raw response body becomes the
     * message, which may be an empty string if the server sends no body.
     */
    suspend fun saveHakAkses(hakAkses: HakAksesModel, token: String? = null, email: String): SimpleApiResponse {
        return try {
            val response: HttpResponse = client.post("${getRootUrl()}/$email/api/HakAkses") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                 if (!token.isNullOrBlank()) {
                    bearerAuth(token)
                }
                // The model is serialized through ContentNegotiation using the shared json
                // configuration.
                setBody(hakAkses)
            }
             if (response.status.isSuccess()) {
                 SimpleApiResponse(success = true, message = "Hak Akses berhasil disimpan")
             } else {
                 SimpleApiResponse(success = false, message = response.bodyAsText())
             }
        } catch (e: Exception) {
            SimpleApiResponse(success = false, message = e.message ?: "Gagal simpan Hak Akses")
        }
    }

    suspend fun sendOtp(email: String, phone: String? = null): SimpleApiResponse {
        return SimpleApiResponse(success = true, message = "Mock OTP Sent") 
    }

    /**
     * The payload is a string map serialized as a flat JSON object, and no bearer token is
     * attached; a blank error body falls back to the status, e.g. an empty 500 response gives
     * "Gagal kirim pesan WhatsApp (500)".
     */
    suspend fun sendWhatsAppMessage(phone: String, message: String, appName: String = "KeikoPOS"): SimpleApiResponse {
        return try {
            val response: HttpResponse = client.post("${getRootUrl()}/api/whatsapp/message") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(
                    mapOf(
                        "phone" to phone,
                        "message" to message,
                        "appName" to appName
                    )
                )
            }
            
            val rawBody = response.bodyAsText()
            if (response.status.isSuccess()) {
                SimpleApiResponse(success = true, message = "Pesan WhatsApp terkirim")
            } else {
                SimpleApiResponse(success = false, message = rawBody.ifBlank { "Gagal kirim pesan WhatsApp (${response.status.value})" })
            }
        } catch (e: Exception) {
            SimpleApiResponse(success = false, message = e.message ?: "Unknown error")
        }
    }

    /**
     * Only an exact 200 counts as success here; another 2xx such as 204 goes to the else branch
     * and yields "Error 204".
     */
    suspend fun lookupActivation(code: String): ActivationLookupResponse {
        return try {
            // The code is appended to the query string as given.
            val response: HttpResponse = client.get("https://activation.example/api/activation/lookup?code=$code") {
                accept(ContentType.Application.Json)
            }
            
            val rawBody = response.bodyAsText()
            
            when (response.status) {
                HttpStatusCode.OK -> {
                    try {
                        val parsed = json.decodeFromString<ActivationLookupResponse>(rawBody)
                        // The server's own ok flag is overridden: ok is true only when
                        // softwareName is present and error is null, so a body with ok true but
                        // error "expired" becomes ok false.
                        parsed.copy(ok = parsed.softwareName != null && parsed.error == null)
                    } catch (e: Exception) {
                        // A 200 body that does not parse is passed back verbatim as the error
                        // text.
                        ActivationLookupResponse(ok = false, error = rawBody)
                    }
                }
                HttpStatusCode.NotFound -> ActivationLookupResponse(ok = false, error = "ActivationCode tidak ditemukan")
                else -> ActivationLookupResponse(ok = false, error = "Error ${response.status.value}")
            }
        } catch (e: Exception) {
            ActivationLookupResponse(ok = false, error = e.message ?: "Unknown error")
        }
    }

    /**
     * type defaults to "Small" and a null permissionList is sent unchanged; on a 2xx the body must
     * decode as UsersMasterModel, otherwise the catch reports the decoding exception even though
     * the server accepted the registration.
     */
    suspend fun registerWithOtp(
        email: String,
        password: String,
        nama: String,
        otp: String,
        permissionList: List<String>? = null,
        type: String = "Small"
    ) : RegisterWithOtpResponse {
        return try {
            val payload = RegisterWithOtpRequest(
                email = email,
                password = password,
                nama = nama,
                type = type,
                otp = otp,
                permissionList = permissionList
            )

            val response: HttpResponse = client.post("${getRootUrl()}/api/UsersMaster/register-with-otp") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(payload)
            }

            val rawBody = response.bodyAsText()
            if (response.status.isSuccess()) {
                val user = json.decodeFromString<UsersMasterModel>(rawBody)
                RegisterWithOtpResponse(success = true, message = "Registrasi berhasil", user = user)
            } else {
                 // The raw response body becomes the message on failure.
                 RegisterWithOtpResponse(success = false, message = rawBody)
            }
        } catch (e: Exception) {
            RegisterWithOtpResponse(success = false, message = e.message ?: "Unknown error")
        }
    }

    /**
     * The email only selects the tenant path and is not part of the payload; this request carries
     * no bearer token.
     */
    suspend fun createPerusahaan(
        id: String,
        nama: String,
        slogan: String,
        alamat: String,
        tlp: String,
        pkp: Boolean,
        email: String
    ): SimpleApiResponse {
        return try {
             val payload = CreatePerusahaanRequest(
                id = id,
                nama = nama,
                slogan = slogan,
                alamat = alamat,
                tlp = tlp,
                pkp = pkp
            )

             val response: HttpResponse = client.post("${getRootUrl()}/$email/api/Perusahaan") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(payload)
            }

            if (response.status.isSuccess()) {
                SimpleApiResponse(success = true, message = "Perusahaan berhasil dibuat")
            } else {
                 SimpleApiResponse(success = false, message = response.bodyAsText())
            }

        } catch (e: Exception) {
            SimpleApiResponse(success = false, message = e.message ?: "Unknown error")
        }
    }

    /**
     * Returns the refreshed master user, or null for a non-2xx status, an undecodable body or a
     * connection error.
     */
    suspend fun refreshLicense(email: String): UsersMasterModel? {
        return try {
            val response: HttpResponse = client.post("${getRootUrl()}/api/Auth/refresh-license") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(RefreshLicenseRequest(email))
            }
            if (!response.status.isSuccess()) return null
            json.decodeFromString<UsersMasterModel>(response.bodyAsText())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * type and expired are forwarded as plain strings with no parsing or validation; the result is
     * the updated master user or null on any failure.
     */
    suspend fun updateSubscription(email: String, type: String, expired: String): UsersMasterModel? {
        return try {
            val response: HttpResponse = client.post("${getRootUrl()}/api/Auth/update-subscription") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(UpdateSubscriptionRequest(email, type, expired))
            }
            if (!response.status.isSuccess()) return null
            json.decodeFromString<UsersMasterModel>(response.bodyAsText())
        } catch (e: Exception) {
            null
        }
    }
}
