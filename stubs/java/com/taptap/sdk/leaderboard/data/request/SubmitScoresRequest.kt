// Stand-in for the TapTap leaderboard module's score submission request (outside code).
package com.taptap.sdk.leaderboard.data.request

class SubmitScoresRequest(val scores: List<ScoreItem>) {
    data class ScoreItem(val leaderboardId: String, val score: Long)
}
