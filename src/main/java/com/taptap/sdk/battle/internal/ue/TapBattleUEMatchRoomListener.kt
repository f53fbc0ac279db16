package com.taptap.sdk.battle.internal.ue

import com.taptap.sdk.battle.MatchRoomListener
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal class TapBattleUEMatchRoomListener(private val callback: EngineBridgeCallback) :
  MatchRoomListener {
  override fun onSuccess(roomInfo: RoomInfo) {
    val result =
      try {
        val format: StringFormat = TapJson.json
        // The lookup uses TapJson's module by runtime type, so serializers registered there apply;
        // serializer(KType) returns KSerializer<Any?>, hence the cast.
        @Suppress("UNCHECKED_CAST")
        val serializer = format.serializersModule.serializer(typeOf<RoomInfo>()) as KSerializer<RoomInfo>
        format.encodeToString(serializer, roomInfo)
      } catch (e: Exception) {
        // Encoding exceptions are logged and swallowed, and the engine still receives a success.
        TapLogger.loge("TapJson", throwable = e)
        null
      }

    // Fall back to a fixed message when serialization fails
    TapBattleUERouter.emitSuccess(callback, result ?: "json convert error")
  }

  override fun onFailure(error: ErrorResponse) {
    TapBattleUERouter.emitFailure(callback, error)
  }
}
