package top.drararen.blackboxa.bean

/** Where a compatible catalog app stands for the virtual user. */
enum class CompatibleAppAvailability {
    ADDED,
    READY_TO_ADD,
    DOWNLOAD_REQUIRED
}
