/*
 * Wraps one shared OkHttp client for suspending GET requests run on the IO dispatcher, and turns
 * non-2xx statuses, unparsable addresses and network failures into IptvException with translated
 * messages. get returns the whole body as text, and the String overload parses the address before
 * delegating to the HttpUrl one. stream hands the raw body stream to a caller-supplied reader and
 * closes it and the response afterwards. normalizedBase and origin are pure string helpers for
 * server base addresses.
 */
package com.garsanix.talrefen.data

import com.garsanix.talrefen.i18n.tr
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Client HTTP partagé. */
object Http {
    /**
     * Kept as one instance so every call shares its connection pool; the 90-second read timeout
     * bounds each read wait, not the whole download.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /** GET → corps texte. Erreurs traduites en IptvException lisible. */
    suspend fun get(url: HttpUrl, headers: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).apply {
                // header() replaces any earlier value of the same name rather than adding a second
                // one.
                headers.forEach { (k, v) -> header(k, v) }
            }.build()
            try {
                // use closes the response, also when the status check throws.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IptvException(
                            tr("Le serveur a répondu avec l'erreur %@.", response.code),
                            httpCode = response.code
                        )
                    }
                    // A missing body yields an empty string rather than an error.
                    response.body?.string().orEmpty()
                }
            } catch (e: UnknownHostException) {
                // These IOException subclasses are caught before IOException itself; IptvException
                // is not an IOException, so the status error above passes through unchanged.
                throw IptvException(tr("Serveur introuvable. Vérifiez l'adresse et votre connexion Internet."))
            } catch (e: SocketTimeoutException) {
                throw IptvException(tr("Le serveur met trop de temps à répondre."))
            } catch (e: IOException) {
                throw IptvException(tr("Connexion impossible : %@", e.localizedMessage ?: "erreur réseau"))
            }
        }

    @Throws(IptvException::class)
    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): String =
        get(url.toHttpUrlOrNull() ?: throw IptvException(tr("L'adresse n'est pas valide.")), headers)

    /** Streaming : passe le flux brut de la réponse à `read`. */
    suspend fun <T> stream(
        url: String,
        headers: Map<String, String> = emptyMap(),
        read: (InputStream) -> T,
    ): T = withContext(Dispatchers.IO) {
        val parsed = url.toHttpUrlOrNull() ?: throw IptvException(tr("L'adresse n'est pas valide."))
        val request = Request.Builder().url(parsed).apply {
            headers.forEach { (k, v) -> header(k, v) }
        }.build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IptvException(
                        tr("Le serveur a répondu avec l'erreur %@.", response.code),
                        httpCode = response.code
                    )
                }
                // isDecoding marks this case apart from HTTP and network errors.
                val body = response.body ?: throw IptvException(
                    tr("La réponse du serveur est illisible. Vérifiez l'adresse."),
                    isDecoding = true
                )
                // Exceptions from read propagate, and an IOException from it is rewrapped below.
                body.byteStream().use(read)
            }
        } catch (e: IOException) {
            throw IptvException(tr("Connexion impossible : %@", e.localizedMessage ?: ""))
        }
    }

    /** Normalise une base : ajoute "http://" si aucun scheme, retire le "/" final. */
    fun normalizedBase(raw: String): String {
        var url = raw.trim()
        if (!url.contains("://")) url = "http://$url"
        return url.trimEnd('/')
    }

    /** Racine d'un serveur : "http://host:port" depuis une HttpUrl. */
    fun origin(url: HttpUrl): String {
        // The default port is omitted, so https on 443 gives no suffix and https on 8443 gives
        // ":8443".
        val port = if (url.port == HttpUrl.defaultPort(url.scheme)) "" else ":${url.port}"
        return "${url.scheme}://${url.host}$port"
    }
}
