package top.drararen.blackboxa.data

import android.content.Context
import java.util.UUID
import org.json.JSONObject
import top.drararen.blackboxa.BuildConfig
import top.drararen.blackboxa.activation.TransportApiClient
import top.drararen.blackboxa.security.DeviceIdentityCollector

private const val PATH: String = "/api/v1/apps/shortcuts/catalog"

/**
 *  Fetches the active catalog of ReUse shortcut companions from the server.
 */
class ShortcutCompanionCatalogClient(
    private val context: Context,
    private val api: TransportApiClient = TransportApiClient(context),
) {
    fun fetchActive(): Map<String, ShortcutCompanionDownload> {
        val identity = DeviceIdentityCollector.collect(context)
        val payload = JSONObject().apply {
            // The reported version code, so the server sees 753 whatever build is installed.
            put("app_version_code", BuildConfig.REUSE_REPORTED_VERSION_CODE)
            // Each call sends a new random UUID, giving every fetch its own request_id.
            put("request_id", UUID.randomUUID().toString())
        }
        return ShortcutCompanionCatalogParser.parse(
            api.post(PATH, identity, payload),
        )
    }
}
