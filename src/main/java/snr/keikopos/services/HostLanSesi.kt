package snr.keikopos.services

import io.ktor.http.encodeURLPath
import snr.keikopos.shared.repository.OperationMode

/**
 * Pure helpers untuk LAN-host vs LAN-client.
 * Hasil helper kontrol UI (URL switcher) + sync strategy.
 */

fun apakahMesinHostLan(
    operationMode: String,
    localServerIp: String,
    serverEmbeddedHidup: Boolean,
    // true bila alamat tersebut milik mesin ini
    alamatMesinSendiri: (String) -> Boolean,
    // cek blocking: apa port 8080 dilayani proses lain
    port8080DilayaniPihakLain: () -> Boolean
): Boolean {
    // Only LOCAL_LAN can host; every other mode falls through to the device URLs in
    // hitungUrlSwitcherSesi.
    if (operationMode != "LOCAL_LAN") return false
    // The configured server IP must belong to this machine before the port probe runs, so the
    // blocking check is skipped for remote IPs.
    if (!alamatMesinSendiri(localServerIp)) return false
    // server embedded sudah hidup → host tanpa probe tambahan
    if (serverEmbeddedHidup) return true
    // host hanya bila port 8080 tidak dilayani proses lain
    return !port8080DilayaniPihakLain()
}

fun urlTenantDiRoot(root: String, email: String?): String {
    // Strips outer spaces and every trailing slash so the tenant path gets exactly one separator.
    val akar = root.trim().trimEnd('/')
    val surel = email?.trim().orEmpty()
    // A null or blank email yields the bare root, not "root/".
    return if (surel.isEmpty()) akar else "$akar/${surel.encodeURLPath()}"
}

/**
 * Hitung URL switcher sesi.
 */
fun hitungUrlSwitcherSesi(
    operationMode: String,
    localServerIp: String,
    muEmail: String?,
    serverEmbeddedHidup: Boolean,
    alamatMesinSendiri: (String) -> Boolean,
    port8080DilayaniPihakLain: () -> Boolean,
    baseUrlPerangkat: String,
    rootUrlPerangkat: String,
    cloudRoot: String
): UrlSwitcherSesi {
    val host = apakahMesinHostLan(
        localServerIp = localServerIp,
        operationMode = operationMode,
        serverEmbeddedHidup = serverEmbeddedHidup,
        alamatMesinSendiri = alamatMesinSendiri,
        port8080DilayaniPihakLain = port8080DilayaniPihakLain
    )
    // OperationMode.valueOf throws if operationMode is not an exact enum name.
    if (!host) {
        return UrlSwitcherSesi(
            baseUrl = baseUrlPerangkat,
            rootUrl = rootUrlPerangkat,
            mode = OperationMode.valueOf(operationMode),
            hostLan = false,
            forceReadLocal = false
        )
    }
    // The host machine pulls and pushes against the per-tenant cloud URL and keeps its embedded
    // server forced on.
    val perTenant = urlTenantDiRoot(cloudRoot, muEmail)
    return UrlSwitcherSesi(
        baseUrl = perTenant,
        rootUrl = cloudRoot.trim().trimEnd('/'),
        mode = OperationMode.CLOUD_VPS,
        hostLan = true,
        forceReadLocal = true
    )
}
