// Runs the repository's five jobs against the data server at the base URL given as the argument
// (see README) and prints each job's result.
package example

import com.fenletra.common.model.base.BaseModel
import com.fenletra.common.proto.common.PBLanguage
import com.fenletra.common.proto.common.PBSportType
import com.fenletra.common.repository.impl.MatchRepository
import com.google.protobuf.Message
import com.google.protobuf.TextFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

// No match of the data file has this id.
const val UNKNOWN_MATCH_ID = 9_999_999L

suspend fun <T : Message> show(job: String, results: Flow<BaseModel<T>>): T? {
    var data: T? = null
    results.collect {
        data = it.data
        println(
            if (it.code == 0) "$job: success ${TextFormat.printer().shortDebugString(it.data)}"
            else "$job: failure ${it.code} ${it.msg}"
        )
    }
    return data
}

fun main(args: Array<String>) = runBlocking {
    val repository = MatchRepository(args[0])
    val type = PBSportType.FOOTBALL
    val lang = PBLanguage.EN
    val live = show("getLiveGame", repository.getLiveGame(type, lang))
    val matchId = live?.matchesList?.firstOrNull()?.id ?: UNKNOWN_MATCH_ID
    show("getMatchDetail $matchId", repository.getMatchDetail(type, matchId, lang))
    show("getGameCount", repository.getGameCount(type))
    show("getOtherMatch", repository.getOtherMatch(type, lang))
    show("getOtherMatchDetail $matchId", repository.getOtherMatchDetail(matchId, type, lang))
    show("getMatchDetail $UNKNOWN_MATCH_ID", repository.getMatchDetail(type, UNKNOWN_MATCH_ID, lang))
    show("getOtherMatchDetail $UNKNOWN_MATCH_ID", repository.getOtherMatchDetail(UNKNOWN_MATCH_ID, type, lang))
    Unit
}
