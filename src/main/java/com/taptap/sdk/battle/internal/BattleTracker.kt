package com.taptap.sdk.battle.internal

import com.taptap.sdk.kit.internal.openlog.ITapOpenlogService

/**
 * Holds the kit's event log service for BattleTrackerLoggerHelper; nothing in this module logs events yet.
 */
internal object BattleTracker {
  lateinit var openLogService: ITapOpenlogService
}
