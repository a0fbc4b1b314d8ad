package com.fenletra.common.repository.impl

import com.fenletra.common.manager.GlobalManager
import com.fenletra.common.model.base.BaseModel
import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import stubs.DataServer
import java.nio.file.Path

/** The five jobs, through MatchRepository, against the data server's stand-in from stubs/. */
class MatchRepositoryTest {
    companion object {
        /**
         * Loaded once, relative to the working directory; both servers and the expected values use
         * the same list.
         */
        private val matches = DataServer.load(Path.of("stubs/matches.csv"))
        private lateinit var plain: HttpServer
        private lateinit var signed: HttpServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // Port 0 lets the system pick a free port, which repository() reads back.
            plain = DataServer(matches, v1 = false).start(0)
            signed = DataServer(matches, v1 = true).start(0)
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            plain.stop(0)
            signed.stop(0)
        }

        /**
         * The URL always ends in a slash, which Retrofit requires of a base URL; a path such as
         * missing/ prefixes every request path.
         */
        private fun repository(server: HttpServer, path: String = "") =
            MatchRepository("http://localhost:${server.address.port}/$path")

        private fun ids(type: PBSportType) = matches.filter { it.sportType == type.number }.map { it.id }

        /** The job's only result, which must be a success. */
        private fun <T> success(job: Flow<BaseModel<T>>): T = runBlocking {
            val results = job.toList()
            assertEquals(1, results.size)
            // The failure's msg becomes the assertion message.
            assertEquals(0, results[0].code, results[0].msg)
            results[0].data!!
        }

        /** The job ends in a single onFail(-1) and nothing after it. */
        private fun <T> failure(job: Flow<BaseModel<T>>) = runBlocking {
            val results = job.toList()
            assertEquals(1, results.size)
            assertEquals(-1, results[0].code)
            assertNull(results[0].data)
        }
    }

    @Test
    fun liveGames() {
        val answer = success(repository(plain).getLiveGame(PBSportType.FOOTBALL, PBLanguage.EN))
        assertEquals(ids(PBSportType.FOOTBALL), answer.matchesList.map { it.id })
        assertEquals("Harbour City", answer.matchesList[0].home)
    }

    @Test
    fun matchDetail() {
        val answer = success(repository(plain).getMatchDetail(PBSportType.FOOTBALL, 1002, PBLanguage.EN))
        assertEquals(1002, answer.match.id)
        assertEquals("Old Town Rovers", answer.match.away)
    }

    @Test
    fun gameCount() {
        assertEquals(matches.size, success(repository(plain).getGameCount(PBSportType.BASKETBALL)).count)
    }

    @Test
    fun otherMatch() {
        val answer = success(repository(plain).getOtherMatch(PBSportType.BASKETBALL, PBLanguage.ZH))
        assertEquals(ids(PBSportType.BASKETBALL), answer.matchesList.map { it.id })
        assertEquals("live/2001.m3u8", answer.matchesList[0].streamUrl)
    }

    @Test
    fun otherMatchDetail() {
        val answer = success(repository(plain).getOtherMatchDetail(2002, PBSportType.BASKETBALL, PBLanguage.EN))
        assertEquals("Port Hawks", answer.home)
        assertEquals("live/2002.m3u8", answer.streamUrl)
    }

    @Nested
    inner class Signing {
        // The stand-in answers 403 unless the route is the MD5 prefix of the job's parameters.
        @Test
        fun v1RoutesAreSigned() {
            val repository = repository(signed)
            assertEquals(ids(PBSportType.FOOTBALL),
                success(repository.getLiveGame(PBSportType.FOOTBALL, PBLanguage.ZH)).matchesList.map { it.id })
            assertEquals(2001, success(repository.getMatchDetail(PBSportType.BASKETBALL, 2001, PBLanguage.EN)).match.id)
        }

        @Test
        fun v1CountSendsTheMinuteHashOfTheServerClock() {
            // With the offset at zero the job is expected to succeed.
            assertEquals(matches.size, success(repository(signed).getGameCount(PBSportType.FOOTBALL)).count)
            // Local clock 10 minutes ahead of the server's: the hash of the server's minute is still sent.
            GlobalManager.timeDiffOrDef = -10 * 60_000L
            try {
                failure(repository(signed).getGameCount(PBSportType.FOOTBALL))
                GlobalManager.timeDiffOrDef = 10 * 60_000L
                failure(repository(signed).getGameCount(PBSportType.FOOTBALL))
            } finally {
                // GlobalManager is a process-wide object, so the offset is reset even when an
                // assertion fails.
                GlobalManager.timeDiffOrDef = 0L
            }
        }
    }

    @Nested
    inner class Failures {
        @Test
        fun unknownMatchEndsInOneFailure() {
            failure(repository(plain).getMatchDetail(PBSportType.FOOTBALL, 9_999_999, PBLanguage.EN))
            failure(repository(plain).getOtherMatchDetail(9_999_999, PBSportType.FOOTBALL, PBLanguage.EN))
        }

        @Test
        fun errorStatusOfTheSignatureEndsEveryJobInOneFailure() {
            val repository = repository(plain, "missing/")
            failure(repository.getLiveGame(PBSportType.FOOTBALL, PBLanguage.EN))
            failure(repository.getMatchDetail(PBSportType.FOOTBALL, 1001, PBLanguage.EN))
            failure(repository.getGameCount(PBSportType.FOOTBALL))
            failure(repository.getOtherMatch(PBSportType.FOOTBALL, PBLanguage.EN))
            failure(repository.getOtherMatchDetail(1001, PBSportType.FOOTBALL, PBLanguage.EN))
        }
    }
}
