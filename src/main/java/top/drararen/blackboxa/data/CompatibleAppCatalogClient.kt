/*
 * Posts a catalog request, carrying the reported version code and a request id, with the collected
 * device identity through the transport client, then returns the parser's validated downloads
 * keyed by package name.
 */
package top.drararen.blackboxa.data

import android.content.Context
import org.json.JSONObject
import top.drararen.blackboxa.BuildConfig
import top.drararen.blackboxa.activation.TransportApiClient
import top.drararen.blackboxa.security.DeviceIdentityCollector
import java.util.UUID

private const val CATALOG_PATH = "/api/v1/apps/catalog"

class CompatibleAppCatalogClient(
    private val context: Context,
    private val api: TransportApiClient = TransportApiClient(context)
) {
    fun fetchActive(): Map<String, CompatibleAppDownload> {
        val body = JSONObject().apply {
            put("app_version_code", BuildConfig.REUSE_REPORTED_VERSION_CODE)
            // A new random UUID is generated on each call.
            put("request_id", UUID.randomUUID().toString())
        }
        val response = api.post(
            path = CATALOG_PATH,
            identity = DeviceIdentityCollector.collect(context),
            functionalPayload = body
        )
        return CompatibleAppCatalogParser.parse(response)
    }
}
