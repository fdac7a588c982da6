package com.callelia.desktop.network.repository

import com.callelia.desktop.managers.AppVersionInfo
import com.callelia.desktop.network.core.ServerResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/** The maker's version server. */
class VersionsRepository {
    companion object {
        /** The system property that names the app-version address. */
        const val APP_VERSIONS_URL_PROPERTY = "callelia.app.versions.url"
        private const val DEFAULT_APP_VERSIONS_URL = "https://updates.example/app/versions"
    }

    /** The latest app release; any failure, of the connection or of the answer, comes back as an [ServerResult.Error]. */
    suspend fun getAppVersion(): ServerResult<AppVersionInfo> {
        val url = System.getProperty(APP_VERSIONS_URL_PROPERTY, DEFAULT_APP_VERSIONS_URL)
        return try {
            HttpClient(CIO).use { client ->
                val response = client.get(url)
                val body = response.bodyAsText()
                if (response.status.isSuccess()) {
                    val json = Json { ignoreUnknownKeys = true }
                    ServerResult.Success(json.decodeFromString(AppVersionInfo.serializer(), body))
                } else {
                    ServerResult.Error(response.status.value, body)
                }
            }
        } catch (e: Exception) {
            ServerResult.Error(-1, "${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
