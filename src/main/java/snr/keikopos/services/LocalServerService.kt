package snr.keikopos.services

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Kelola layanan Windows "KeikoPOS-LocalServer" — server backend dijalankan
 * sebagai Windows Service.
 *
 * - Recovery server mati DITANGANI layanan itu sendiri (`sc.exe failure` `restart/`).
 * - Data server disimpan di `--data-dir` ([FOLDER_DATA_DEFAULT] secara default).
 * - Butuh **Administrator** (UAC) + JVM (Java 21) untuk menjalankan server.
 *
 * Berkas yang dipakai:
 * - Folder jar aplikasi: `<installDir>/app` (lihat [folderJarApp]).
 * - Launcher: `<dataDir>/LocalServer.cmd` — ditulis ulang tiap [tulisLauncher].
 *   Servis menjalankan INI (bukan jar langsung).
 * - Log launcher & JVM: `<dataDir>/logs/server.log`
 */
object LocalServerService {

    const val NAMA_LAYANAN = "KeikoPOS-LocalServer"
    /** Lokasi data server bawaan di Windows (C:\KeikoPOS-Server). */
    const val FOLDER_DATA_DEFAULT = "C:\\KeikoPOS-Server"

    /** Folder tempat app ini terinstall (direktori kerja proses). */
    fun folderInstalasi(): File = File(System.getProperty("user.dir") ?: ".").absoluteFile

    /** Folder data/identitas server (path absolut). */
    fun folderData(folderDataDiinginkan: String = FOLDER_DATA_DEFAULT): File =
        File(folderDataDiinginkan).absoluteFile

    fun berkasLauncher(dataDir: File): File = File(dataDir, "LocalServer.cmd")

    /** `runtime/bin/java.exe` JVM bawaan di folder instalasi. */
    fun javaBawaan(installDir: File = folderInstalasi()): File = File(installDir, "runtime/bin/java.exe")

    /**
     * JVM pertama yang ada, urut: `runtime/bin/java.exe`, `runtime/bin/javaw.exe`,
     * `%JAVA_HOME%\bin\java.exe`, lalu `java.exe` di tiap folder PATH.
     */
    fun cariJava(installDir: File = folderInstalasi()): File? {
        val kandidat = mutableListOf<File>()
        kandidat.add(javaBawaan(installDir))
        kandidat.add(File(installDir, "runtime/bin/javaw.exe"))
        // A blank JAVA_HOME is skipped; an empty value would otherwise give the relative path
        // bin/java.exe.
        System.getenv("JAVA_HOME")?.takeIf { it.isNotBlank() }?.let { kandidat.add(File(File(it), "bin/java.exe")) }
        (System.getenv("PATH") ?: "").split(File.pathSeparator)
            .filter { it.isNotBlank() }
            .forEach { kandidat.add(File(File(it), "java.exe")) }
        // Only existing regular files count; null means no JVM was found in any candidate
        // location.
        return kandidat.firstOrNull { it.isFile }
    }

    /** Folder `app/` berisi JAR aplikasi (classpath layanan). */
    fun folderJarApp(installDir: File = folderInstalasi()): File = File(installDir, "app")

    /** Isi launcher .cmd — output konsol JVM + log launcher ke logs\server.log (append). */
    fun isiLauncher(
        installDir: File,
        dataDir: File,
        port: Int = 8080,
    ): String {
        val app = folderJarApp(installDir).absolutePath
        val log = File(File(dataDir, "logs"), "server.log").absolutePath
        val logDir = File(dataDir, "logs").absolutePath
        return buildString {
            appendLine("@echo off")
            appendLine("rem Launcher layanan server lokal KeikoPOS — dibuat otomatis oleh aplikasi.")
            appendLine("rem JANGAN diubah manual: perubahan app/folder instalasi akan ditimpa saat app dibuka.")
            // Service processes do not start in the data folder, so the working directory is set
            // explicitly before anything uses relative paths.
            appendLine("cd /d \"${dataDir.absolutePath}\"")
            appendLine("if not exist \"$logDir\" mkdir \"$logDir\"")
            appendLine("set \"JAVA=" + javaBawaan(installDir).absolutePath + "\"")
            // The same fallback order as cariJava, evaluated again each time the service starts,
            // so a bundled JVM removed after installation still falls back to JAVA_HOME, then to
            // java found on PATH.
            appendLine("if not exist \"%JAVA%\" set \"JAVA=%JAVA_HOME%\\bin\\java.exe\"")
            appendLine("if not exist \"%JAVA%\" set \"JAVA=java\"")
            appendLine("echo [%DATE% %TIME%] memulai layanan dengan JVM: %JAVA% >> \"$log\"")
            appendLine(
                "\"%JAVA%\" -cp \"$app\\*\" snr.keikopos.server.MainKt " +
                    "--port $port --data-dir \"${dataDir.absolutePath}\" >> \"$log\" 2>&1",
            )
            // This line runs after the JVM exits, so the log records the exit code before the
            // service manager applies its restart actions.
            appendLine("echo [%DATE% %TIME%] server berhenti dengan kode %ERRORLEVEL% >> \"$log\"")
        }
    }

    /**
     * Skrip admin untuk DAFTARKAN layanan lalu nyalakan. Idempoten: hapus dulu bila lama.
     * - binPath `cmd.exe /c <launcher>` → servis menjalankan launcher.
     * - start= auto → nyala saat boot.
     * - failure restart/5s,10s,30s (reset 60 dtk) → SCM hidupkan ulang bila server mati.
     */
    fun skripPasang(
        dataDir: File,
        nama: String = NAMA_LAYANAN,
        port: Int = 8080,
    ): String {
        val launcher = berkasLauncher(dataDir).absolutePath
        return buildString {
            appendLine("\$ErrorActionPreference = 'Stop'")
            // Stop and delete run before create so that running the install again replaces an
            // existing service, picking up a new launcher path or settings.
            appendLine(
                "if (Get-Service -Name '$nama' -ErrorAction SilentlyContinue) { " +
                    "sc.exe stop '$nama' | Out-Null; sc.exe delete '$nama' | Out-Null; Start-Sleep -Seconds 2 }",
            )
            // The service runs cmd.exe with the launcher, so the launcher path must exist before
            // start; pasang writes it first through tulisLauncher.
            // The data folder is made by the unelevated app and inherits the drive root's rights,
            // where every signed-in user may change files; the service runs the launcher as
            // LocalSystem, so write access is kept for SYSTEM, Administrators and the installing
            // user only.
            appendLine(
                "icacls '${dataDir.absolutePath.replace("'", "''")}' /inheritance:r /grant:r '*S-1-5-18:(OI)(CI)F' " +
                    "'*S-1-5-32-544:(OI)(CI)F' '${System.getProperty("user.name").replace("'", "''")}:(OI)(CI)M' " +
                    "'*S-1-5-32-545:(OI)(CI)RX' | Out-Null",
            )
            appendLine("sc.exe create '$nama' binPath= \"cmd.exe /c $launcher\" start= auto | Out-Null")
            appendLine("sc.exe description '$nama' 'Server lokal KeikoPOS (mode LAN) — menyala otomatis saat boot, restart otomatis bila mati.' | Out-Null")
            // Restart delays are 5000, 10000 and 30000 ms; the failure count resets after 60
            // seconds without failure, so a later crash starts again from the 5 second delay.
            appendLine("sc.exe failure '$nama' reset= 60 actions= restart/5000/restart/10000/restart/30000 | Out-Null")
            appendLine("sc.exe start '$nama' | Out-Null")
            // The status is read back after three seconds so that a JVM failing at startup shows
            // as STOPPED instead of the transient START_PENDING.
            appendLine("Start-Sleep -Seconds 3")
            appendLine("(Get-Service -Name '$nama').Status")
        }
    }

    /** Skrip admin untuk hentikan & lepas layanan. Idempoten. */
    fun skripLepas(nama: String = NAMA_LAYANAN): String = buildString {
        appendLine("\$ErrorActionPreference = 'Stop'")
        appendLine("if (Get-Service -Name '$nama' -ErrorAction SilentlyContinue) {")
        appendLine("  sc.exe stop '$nama' | Out-Null")
        appendLine("  Start-Sleep -Seconds 2")
        appendLine("  sc.exe delete '$nama' | Out-Null")
        appendLine("  'DIHAPUS'")
        appendLine("} else { 'TIDAK_ADA' }")
    }

    /** Skrip admin untuk mulai ulang layanan tanpa menghapusnya. */
    fun skripMulaiUlang(nama: String = NAMA_LAYANAN): String = buildString {
        appendLine("\$ErrorActionPreference = 'Stop'")
        appendLine("sc.exe stop '$nama' | Out-Null")
        appendLine("Start-Sleep -Seconds 2")
        appendLine("sc.exe start '$nama' | Out-Null")
        appendLine("Start-Sleep -Seconds 3")
        appendLine("(Get-Service -Name '$nama').Status")
    }

    /**
     * Status layanan — query TANPA admin. Mengembalikan salah satu:
     * RUNNING · STOPPED · TERTUNDA · BELUM_TERPASANG · TIDAK_DIKENAL.
     */
    fun status(): String {
        return try {
            val proc = ProcessBuilder("sc.exe", "query", NAMA_LAYANAN)
                .redirectErrorStream(true).start()
            val out = proc.inputStream.bufferedReader().readText()
            // Output is read to end of stream first, so the process has normally exited already;
            // the timeout only guards against a child that closes its stream without exiting.
            proc.waitFor(8, TimeUnit.SECONDS)
            when {
                // Error 1060 is what sc.exe reports for a service that does not exist, so it is
                // checked before the state words that would appear only in real query output.
                out.contains("1060") -> "BELUM_TERPASANG"
                out.contains("RUNNING") -> "RUNNING"
                out.contains("STOPPED") -> "STOPPED"
                // START_PENDING, STOP_PENDING, PAUSED, ...: terpasang, tapi sedang berpindah keadaan.
                out.contains("_PENDING") || out.contains("PAUSED") -> "TERTUNDA"
                else -> "TIDAK_DIKENAL"
            }
        } catch (e: Exception) {
            println("[LocalServerService] status gagal: ${e::class.simpleName}: ${e.message}")
            "TIDAK_DIKENAL"
        }
    }

    /** True bila layanan sudah terpasang (bukan BELUM_TERPASANG/TIDAK_DIKENAL). */
    fun terpasang(): Boolean = status() in setOf("RUNNING", "STOPPED", "TERTUNDA")

    /**
     * Siapkan folder data + logs, lalu tulis launcher .cmd menunjuk data-dir itu.
     * Aman dipanggil berulang (overwrite).
     */
    fun tulisLauncher(dataDir: File, port: Int = 8080): File {
        dataDir.mkdirs()
        File(dataDir, "logs").mkdirs()
        val launcher = berkasLauncher(dataDir)
        launcher.writeText(isiLauncher(folderInstalasi(), dataDir, port))
        return launcher
    }

    /**
     * Pasang (atau perbarui) layanan. Menulis launcher, lalu minta Administrator
     * sekali untuk daftar+nyalakan servisnya. Prasyarat: JVM dan JAR di folder `app/`.
     * Mengembalikan ringkasan status baca-kembali, atau pesan GAGAL.
     */
    fun pasang(dataDir: File = folderData(), port: Int = 8080): String {
        val installDir = folderInstalasi()
        val java = cariJava(installDir)
        if (java == null) {
            return "GAGAL: JVM untuk layanan tidak ditemukan.\n" +
                "Dicek: ${javaBawaan(installDir).absolutePath}, %JAVA_HOME%\\bin\\java.exe, dan java.exe di PATH.\n" +
                "Pasang Java 21, atau pakai tombol \"Jalankan Server\" (server embedded) sementara."
        }
        val jarApp = folderJarApp(installDir)
        // listFiles returns null when app/ is missing or not a directory; the comparison with true
        // treats that the same as a folder with no jar.
        val adaJar = jarApp.listFiles()?.any { it.name.endsWith(".jar") } == true
        if (!adaJar) {
            return "GAGAL: folder jar aplikasi tidak ditemukan/kosong (${jarApp.absolutePath}).\n" +
                "Layanan dijalankan lewat classpath folder itu; pastikan aplikasi terpasang utuh."
        }
        return try {
            tulisLauncher(dataDir, port)
            val hasil = jalankanSkripAdmin(skripPasang(dataDir = dataDir, port = port))
            // STOPPED right after installation means the launcher ran and the JVM exited, so the
            // message points the user to the launcher log.
            if (hasil.contains("STOPPED", true)) {
                hasil + "\nLayanan berhenti setelah dipasang — penyebabnya tercatat di " +
                    File(File(dataDir, "logs"), "server.log").absolutePath +
                    " (mis. port 8080 sudah dipakai, JVM gagal start, atau data-dir tidak bisa ditulis)."
            } else {
                hasil
            }
        } catch (e: Exception) {
            println("[LocalServerService] pasang gagal: ${e::class.simpleName}: ${e.message}")
            "GAGAL: ${e.message}"
        }
    }

    /** Hapus layanan. Butuh Administrator (idempoten — aman bila belum terpasang). */
    fun lepas(): String {
        return try {
            if (!terpasang()) "TIDAK_ADA" else jalankanSkripAdmin(skripLepas())
        } catch (e: Exception) {
            "GAGAL: ${e.message}"
        }
    }

    /** Mulai ulang layanan. Butuh Administrator (aman bila belum terpasang). */
    fun mulaiUlang(): String {
        return try {
            if (!terpasang()) "TIDAK_ADA" else jalankanSkripAdmin(skripMulaiUlang())
        } catch (e: Exception) {
            "GAGAL: ${e.message}"
        }
    }

    /** Baris-baris log terakhir yang tidak kosong (`logs\server.log`), tiap baris maks. 200 karakter. */
    fun ekorLog(dataDir: File = folderData(), baris: Int = 12): List<String> {
        val log = File(File(dataDir, "logs"), "server.log")
        return try {
            // Blank lines are dropped before takeLast, so with the default of 12 the result holds
            // up to 12 lines with text. Each line is cut to 200 characters plus an ellipsis.
            if (!log.isFile) emptyList() else log.readLines().filter { it.isNotBlank() }.takeLast(baris)
                .map { if (it.length > 200) it.take(200) + "…" else it }
        } catch (e: Exception) {
            println("[LocalServerService] baca log gagal: ${e::class.simpleName}: ${e.message}")
            emptyList()
        }
    }

    /**
     * Ringkasan diagnostik untuk UI (tanpa menjalankan proses). Menjelaskan
     * apakah launcher punya JVM yang bisa jalan + ekor log, supaya kegagalan jelas.
     */
    fun ringkasDiagnostik(
        status: String,
        javaBawaan: File,
        javaCadangan: File?,
        ekorLog: List<String>,
        logPath: File,
    ): String = buildString {
        appendLine("Status layanan: $status")
        appendLine(
            "JVM bawaan (${javaBawaan.absolutePath}): " +
                (if (javaBawaan.isFile) "ADA" else "TIDAK ADA"),
        )
        if (javaCadangan != null) appendLine("JVM cadangan dipakai: ${javaCadangan.absolutePath}")
        if (!javaBawaan.isFile && javaCadangan == null) {
            appendLine("→ Tidak ada JVM yang bisa dipakai. Pasang Java 21, atau perbarui aplikasi ke versi yang menyertakan JVM.")
        }
        appendLine("Log: ${logPath.absolutePath}")
        if (ekorLog.isEmpty()) {
            appendLine("(log masih kosong — launcher belum pernah jalan)")
        } else {
            ekorLog.forEach { appendLine("  $it") }
        }
    }.trimEnd()

    /** Diagnostik siap-pakai untuk UI (status + status JVM + ekor log terbaru). */
    fun diagnostik(dataDir: File = folderData()): String {
        val installDir = folderInstalasi()
        val bawaan = javaBawaan(installDir)
        // JVM cadangan hanya dilaporkan bila berbeda dari JVM bawaan.
        val cadangan = cariJava(installDir)?.takeIf { it.absolutePath != bawaan.absolutePath }
        return ringkasDiagnostik(
            status = status(),
            javaBawaan = bawaan,
            javaCadangan = cadangan,
            ekorLog = ekorLog(dataDir),
            logPath = File(File(dataDir, "logs"), "server.log"),
        )
    }

    /** Minta UAC (Start-Process -Verb RunAs -Wait) lalu jalankan [isi] jadi skrip. */
    private fun jalankanSkripAdmin(isi: String): String {
        val tmp = File.createTempFile("keikopos-service-", ".ps1")
        val keluaran = File.createTempFile("keikopos-service-out-", ".txt")
        val tmpBungkus = File.createTempFile("keikopos-service-wrap-", ".ps1")
        tmp.writeText(isi)
        try {
            // Paths go inside single-quoted PowerShell strings, where a literal quote is written
            // by doubling it; a temp path containing an apostrophe would otherwise break the
            // wrapper.
            val jalurSkrip = tmp.absolutePath.replace("'", "''")
            val jalurOut = keluaran.absolutePath.replace("'", "''")
            val jalurBungkus = tmpBungkus.absolutePath.replace("'", "''")
            // The elevated process cannot pipe its output back to this one, so the wrapper
            // redirects every stream of the real script into a temp file that is read after -Wait
            // returns.
            tmpBungkus.writeText("& '$jalurSkrip' *> '$jalurOut'${System.lineSeparator()}")
            val pb = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command",
                "Start-Process -Verb RunAs -WindowStyle Hidden -Wait -FilePath powershell.exe " +
                    "-ArgumentList '-NoProfile','-ExecutionPolicy','Bypass','-File','$jalurBungkus'",
            ).redirectErrorStream(true)
            val proc = pb.start()
            val out = proc.inputStream.bufferedReader().readText()
            // The wait is capped at 120 seconds; on timeout the code reads whatever output file
            // exists and does not kill the process.
            proc.waitFor(120, TimeUnit.SECONDS)
            // If the elevated script wrote nothing, the outer PowerShell output is used instead;
            // an empty result from both usually means the UAC prompt was refused, since no
            // elevated process ran.
            val keluaranTeks = keluaran.readText().trim().ifBlank { out.trim() }
            return keluaranTeks.ifBlank { "GAGAL: tidak ada keluaran (UAC dibatalkan?)" }
        } finally {
            tmp.delete()
            keluaran.delete()
            tmpBungkus.delete()
        }
    }
}
