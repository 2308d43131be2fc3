package snr.keikopos.shared.repository

/** Mode kerja aplikasi: sendiri tanpa server, server LAN, atau server cloud. */
enum class OperationMode { STAND_ALONE, LOCAL_LAN, CLOUD_VPS }
