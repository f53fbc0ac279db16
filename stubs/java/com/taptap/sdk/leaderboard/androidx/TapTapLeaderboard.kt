// Stand-in for the TapTap leaderboard service (outside code): records submitted scores in memory; the panel
// is the SDK's own UI (plain stand-in that only checks its arguments).
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse

object TapTapLeaderboard {
    /**
     * Best scores are kept in memory per leaderboard id, whoever is signed in; the service keeps
     * each player's own on its server.
     */
    private val best = HashMap<String, Long>()

    @JvmStatic
    fun submitScores(
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>
    ) {
        if (scores.isEmpty() || scores.any { it.leaderboardId.isBlank() }) {
            callback.onFailure(400, "each score needs a leaderboard id")
            return
        }
        val results = synchronized(best) {
            scores.map {
                val top = maxOf(best[it.leaderboardId] ?: it.score, it.score)
                best[it.leaderboardId] = top
                SubmitScoresResponse.ScoreResult(it.leaderboardId, it.score, top)
            }
        }
        callback.onSuccess(SubmitScoresResponse(results))
    }

    @JvmStatic
    fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String) {
        require(leaderboardId.isNotBlank()) { "leaderboardId is empty" }
        require(collection.isNotBlank()) { "collection is empty" }
    }
}
