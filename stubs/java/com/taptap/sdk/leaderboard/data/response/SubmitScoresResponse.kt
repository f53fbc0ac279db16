// Stand-in for the TapTap leaderboard module's score submission answer (outside code): each submitted score
// with the player's best score on that leaderboard so far.
package com.taptap.sdk.leaderboard.data.response

class SubmitScoresResponse(val results: List<ScoreResult>) {
    data class ScoreResult(val leaderboardId: String, val score: Long, val bestScore: Long)
}
