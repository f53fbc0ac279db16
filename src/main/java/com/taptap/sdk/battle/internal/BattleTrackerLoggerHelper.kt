/*
 * Exposes a function object; each call obtains a new openlog from BattleTracker's service.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

internal object BattleTrackerLoggerHelper : () -> ITapOpenlog by {
  BattleTracker.openLogService.obtainOpenlog(
      "TapOnlineBattle",
      "4.11.0",
  )
}
