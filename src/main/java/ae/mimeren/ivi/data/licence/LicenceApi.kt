/*
 * Wraps an HTTP licence and update service: activation, token refresh, update check and profile
 * fetch each build a path and hand it to a generic GET or POST helper. The helpers join that path
 * to a base URL read fresh on every call, add shared headers and an optional bearer token, then
 * run the call on the IO dispatcher. Every outcome becomes an ApiResult: the decoded body on
 * success, the server's detail or status code on HTTP errors, and the exception message on network
 * or parse failure. All calls share one OkHttp client and one Json instance.
 */
package ae.mimeren.ivi.data.licence

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LicenceApi(private val baseUrlProvider: () -> String) {

    /**
     * Unknown response keys are skipped so extra server fields don't break decoding, and
     * encodeDefaults sends default-valued request fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Connect and read limits apply per step, while callTimeout caps the whole call at 20 seconds,
     * retries included.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun activate(request: ActivationRequest): ApiResult<GrantResponse> =
        post("/v1/licence/activate", json.encodeToString(request), token = null)

    suspend fun refresh(request: RefreshRequest, token: String): ApiResult<GrantResponse> =
        post("/v1/licence/refresh", json.encodeToString(request), token = token)

    suspend fun checkUpdate(versionCode: Int, channel: String, token: String?): ApiResult<UpdateInfo> =
        get("/v1/updates/check?version_code=$versionCode&channel=$channel", token = token)

    suspend fun profile(token: String?): ApiResult<DolphinProfile> =
        get("/v1/profile", token = token)

    private suspend inline fun <reified T> post(path: String, body: String, token: String?): ApiResult<T> {
        val req = applyAuth(
            Request.Builder()
                .url(baseUrlProvider().trimEnd('/') + path)
                .post(body.toRequestBody(JSON_MEDIA)),
            token,
        ).build()
        return execute(req)
    }

    private suspend inline fun <reified T> get(path: String, token: String?): ApiResult<T> {
        val req = applyAuth(Request.Builder().url(baseUrlProvider().trimEnd('/') + path).get(), token).build()
        return execute(req)
    }

    private fun applyAuth(b: Request.Builder, token: String?): Request.Builder {
        b.header("User-Agent", "Dolphin-IVI")
        b.header("Accept", "application/json")
        // A null token leaves the request anonymous, as activate always does.
        if (token != null) b.header("Authorization", "Bearer $token")
        return b
    }

    private suspend inline fun <reified T> execute(request: Request): ApiResult<T> =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response even when decoding throws.
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // The error body is parsed best effort; a missing, unparseable or blank
                        // detail falls back to text like "HTTP 403".
                        val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
                        ApiResult.Failure(
                            err?.detail?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}",
                            resp.code,
                        )
                    } else {
                        // A decode failure here is not an IOException, so the second catch turns
                        // it into a Failure.
                        ApiResult.Ok(json.decodeFromString<T>(text))
                    }
                }
            } catch (e: IOException) {
                // IOException covers timeouts and refused connections; these Failures carry no
                // status code.
                ApiResult.Failure(e.message ?: "network unreachable")
            } catch (e: Exception) {
                ApiResult.Failure(e.message ?: "malformed response")
            }
        }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
