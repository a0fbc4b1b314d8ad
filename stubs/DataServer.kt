/*
 * Stand-in for the app's data server, which can't be had here: a small HTTP server on this machine
 * that answers the Retrofit paths of DataAPI and LiveAPI with PBResponse bodies, from the matches
 * of a data file read at start. It hands out body signatures (versions) per code, checks the
 * routes, digests and signatures that the client builds, and answers every error with an HTTP
 * status.
 *
 * Settings (system properties): stub.port (8080), stub.v1 (false; true hands out v1 versions,
 * which the client signs), stub.data (stubs/matches.csv).
 */
package stubs

import com.fenletra.common.proto.api.PBResponse
import com.fenletra.data.proto.api.PBBodySignatureResp
import com.fenletra.data.proto.api.PBMatch
import com.fenletra.data.proto.api.PBMatchCountResp
import com.fenletra.data.proto.api.PBMatchDetailResp
import com.fenletra.data.proto.api.PBMatchLiveResp
import com.fenletra.live.proto.api.PBLiveMatch
import com.fenletra.live.proto.api.PBLiveMatchList
import com.google.protobuf.Message
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID

/** One line of the data file. */
data class MatchRow(
    val id: Long, val sportType: Int, val home: String, val away: String,
    val homeScore: Int, val awayScore: Int, val streamUrl: String
)

/** An error answered as the HTTP status [status]. */
class HttpStatus(val status: Int) : Exception("HTTP $status")

class DataServer(private val matches: List<MatchRow>, private val v1: Boolean) {
    // New at every start, so versions and signatures can't be known before they are asked for.
    private val token = UUID.randomUUID().toString().take(8)

    private fun version(code: Int) = (if (v1) "v1" else "v0") + ".$code.$token"

    private fun signature(code: Int) = md5("$code.$token").take(12)

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    val bytes = PBResponse.newBuilder().setData(answer(it.requestURI).toByteString())
                        .build().toByteArray()
                    it.responseHeaders.add("Content-Type", "application/x-protobuf")
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                } catch (e: HttpStatus) {
                    it.sendResponseHeaders(e.status, -1)
                }
            }
        }
        server.start()
        return server
    }

    private fun answer(uri: URI): Message {
        val q = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        val path = uri.path.trim('/').split('/')
        val route = path.getOrElse(2) { "" }
        return when (path.take(2).joinToString("/")) {
            "bs/HOME" -> {
                q.int("sportType")
                signatures(100 to version(100), 190 to version(190))
            }
            "bs/MATCH" -> {
                q.int("sportType")
                q.long("matchId")
                signatures(102 to version(102))
            }
            "match/live" -> {
                val lang = q.int("language")
                val sport = q.int("sportType")
                check(q["version"] == version(100))
                checkRoute(route, "language=$lang&sportType=$sport&stream=true")
                PBMatchLiveResp.newBuilder()
                    .addAllMatches(matches.filter { it.sportType == sport }.map { it.toMatch() }).build()
            }
            "match/detail" -> {
                val id = q.long("matchId")
                check(q["version"] == version(102))
                checkRoute(route, "matchId=$id&language=${q.int("language")}&sportType=${q.int("sportType")}&stream=true")
                PBMatchDetailResp.newBuilder().setMatch(find(id).toMatch()).build()
            }
            "match/count" -> {
                // A v1 version is the MD5 of the client's minute; a minute either side is accepted.
                val minute = System.currentTimeMillis() / 1000 / 60
                check(if (v1) q["version"] in (minute - 1..minute + 1).map { md5(it.toString()) }
                      else q["version"] == version(190))
                PBMatchCountResp.newBuilder().setCount(matches.size).build()
            }
            "live/bs" -> {
                val code = q.int("code")
                q.int("sportType")
                if (code != 100 && code != 102) throw HttpStatus(400)
                signatures(code to signature(code))
            }
            "live/games" -> {
                val lang = q.int("language")
                val sport = q.int("sportType")
                check(q["bodySign"] == signature(100))
                check(q["digest"] == md5("language=$lang&sportType=$sport&stream=true").takeLast(6))
                PBLiveMatchList.newBuilder()
                    .addAllMatches(matches.filter { it.sportType == sport }.map { it.toLiveMatch() }).build()
            }
            "live/match" -> {
                val id = q.long("matchId")
                val rp = "matchId=$id&sportType=${q.int("sportType")}&language=${q.int("language")}&stream=true"
                check(q["signature"] == signature(102))
                check(q["digest"] == md5(rp).take(6))
                find(id).toLiveMatch()
            }
            else -> throw HttpStatus(404)
        }
    }

    private fun check(signed: Boolean) {
        if (!signed) throw HttpStatus(403)
    }

    // A v1 route is the first six characters of the MD5 of the parameters; otherwise it is empty.
    private fun checkRoute(route: String, params: String) =
        check(route == if (v1) md5(params).take(6) else "")

    private fun find(id: Long) = matches.firstOrNull { it.id == id } ?: throw HttpStatus(404)

    private fun signatures(vararg kv: Pair<Int, String>) =
        PBBodySignatureResp.newBuilder().putAllKv(kv.toMap()).build()

    private fun Map<String, String>.int(name: String) = this[name]?.toIntOrNull() ?: throw HttpStatus(400)

    private fun Map<String, String>.long(name: String) = this[name]?.toLongOrNull() ?: throw HttpStatus(400)

    private fun MatchRow.toMatch() = PBMatch.newBuilder().setId(id).setSportType(sportType)
        .setHome(home).setAway(away).setHomeScore(homeScore).setAwayScore(awayScore).build()

    private fun MatchRow.toLiveMatch() = PBLiveMatch.newBuilder().setId(id).setSportType(sportType)
        .setHome(home).setAway(away).setStreamUrl(streamUrl).build()

    companion object {
        /** Reads the data file: a header line, then id,sportType,home,away,homeScore,awayScore,streamUrl. */
        fun load(file: Path): List<MatchRow> = Files.readAllLines(file).drop(1).filter { it.isNotBlank() }.map {
            val f = it.split(',').map(String::trim)
            MatchRow(f[0].toLong(), f[1].toInt(), f[2], f[3], f[4].toInt(), f[5].toInt(), f[6])
        }

        fun md5(s: String): String =
            "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))
    }
}

fun main() {
    val port = System.getProperty("stub.port", "8080").toInt()
    val v1 = System.getProperty("stub.v1", "false").toBoolean()
    val data = Path.of(System.getProperty("stub.data", "stubs/matches.csv"))
    val server = DataServer(DataServer.load(data), v1).start(port)
    println("Data server stand-in on port ${server.address.port}, v1 versions: $v1")
}
