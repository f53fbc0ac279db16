/*
 * Wraps the native online-battle engine in one process-wide object. initialize loads the native
 * library, builds a JSON config from the app context and kit options, and hands it to
 * TapOnlineBattleRemote. Only a zero return code sets the shared isInitialized flag. finalize,
 * getVersion and getGitCommit check that flag first, so they skip or return null until
 * initialization succeeds. initialize, finalize and setLogLevel log any Throwable instead of
 * throwing it.
 */
package com.taptap.sdk.battle.internal

import android.content.Context

import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote

import java.util.Locale

import org.json.JSONObject

internal object BattleSDK {

  private const val NATIVE_LIB_NAME = "onlinebattle_sdk"

  /**
   * Volatile so that a value written on one thread is seen by readers on other threads.
   */
  @Volatile private var isInitialized = false

  fun initialize(context: Context) {
    if (isInitialized) {
      logInfo("Battle SDK 已经初始化")
      return
    }

    try {
      loadNativeLibrary()

      val configJson = createConfig(context)

      logInfo("Battle SDK 开始初始化")

      // A non-zero code leaves the flag false, so a later call repeats the whole sequence,
      // including loading the library.
      val code = TapOnlineBattleRemote.initialize(configJson)

      if (code == 0) {
        isInitialized = true
        logInfo("Battle SDK 初始化成功")

        try {
          // take(8) keeps the first eight characters of the commit string; this inner catch keeps
          // a version lookup failure from reaching the outer catch after the flag is already set.
          logInfo(
              "Battle SDK version: ${TapOnlineBattleRemote.version()}, git: ${TapOnlineBattleRemote.gitCommit().take(8)}")
        } catch (e: Exception) {
          logError("获取 SDK 版本失败", e)
        }
      } else {
        logError("Battle SDK 初始化失败，错误码: $code")
      }
    } catch (t: Throwable) {
      logError("Battle SDK 初始化异常", t)
    }
  }

  fun finalize() {
    if (!isInitialized) {
      logInfo("Battle SDK 未初始化，跳过 finalize")
      return
    }

    try {
      TapOnlineBattleRemote.finalize()

      // Listeners are cleared only after the native finalize returns; if it throws, the flag stays
      // true.
      BattleManager.clearListeners()

      isInitialized = false
      logInfo("Battle SDK finalize 成功")
    } catch (t: Throwable) {
      logError("Battle SDK finalize 失败", t)
    }
  }

  fun isInitialized(): Boolean {
    return isInitialized
  }

  fun setLogLevel(logLevel: Int, logToConsole: Boolean) {
    try {
      // The native side takes the console switch as an int, 1 or 0; this call does not check
      // isInitialized.
      TapOnlineBattleRemote.setLogLevel(logLevel, if (logToConsole) 1 else 0)
      logInfo("设置日志等级: $logLevel, 控制台输出: $logToConsole")
    } catch (t: Throwable) {
      logError("设置日志等级失败", t)
    }
  }

  fun getVersion(): String? {
    return if (isInitialized) {
      try {
        TapOnlineBattleRemote.version()
      } catch (e: Exception) {
        logError("Failed to get version", e)
        null
      }
    } else {
      null
    }
  }

  fun getGitCommit(): String? {
    return if (isInitialized) {
      try {
        TapOnlineBattleRemote.gitCommit()
      } catch (e: Exception) {
        logError("Failed to get git commit", e)
        null
      }
    } else {
      null
    }
  }

  private fun loadNativeLibrary() {
    try {
      // Make sure the remote bridge class is present before loading the native library
      Class.forName("com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote")

      System.loadLibrary(NATIVE_LIB_NAME)
      logInfo("Native 库 '$NATIVE_LIB_NAME' 加载成功")
    } catch (t: Throwable) {
      logError("Native 库 '$NATIVE_LIB_NAME' 加载失败", t)
      // Rethrown so that initialize stops before calling native code; its outer catch then logs
      // the failure a second time.
      throw t
    }
  }

  private fun createConfig(context: Context): String {
    // Creates the cache subdirectory when it is missing; the result of mkdirs is not checked.
    val dataDir =
        context.cacheDir.resolve("onlinebattle").apply { if (!exists()) mkdirs() }
            .absolutePath

    // GLOBAL maps to 1, or 3 when isRND is true; CN maps to 0, or 2 when isRND is true.
    val region =
        when (TapTapKit.getSdkOptions().region) {
          RegionType.GLOBAL -> {
            if (TapTapKit.isRND()) {
              3
            } else {
              1
            }
          }
          RegionType.CN -> {
            if (TapTapKit.isRND()) {
              2
            } else {
              0
            }
          }
        }

    val locale = Locale.getDefault()
    // For example, "zh" and "CN" give "zh-CN"; an empty country gives a trailing dash.
    val lang = "${locale.language}-${locale.country}"

    var deviceId = "unknown"
    try {
      deviceId = TapIdentifierUtil.getAndroidID(TapTapKit.context)
    } catch (e: Exception) {}

    var version = "unknown"
    try {
      // Read by reflection; a missing class or field, or a non-string value, leaves version as
      // "unknown".
      val buildConfigClass = Class.forName("com.taptap.sdk.battle.BuildConfig")
      val versionNameField = buildConfigClass.getField("VERSION_NAME")
      version = versionNameField.get(null) as? String ?: "unknown"
    } catch (e: Exception) {}

    return JSONObject()
        .apply {
          put("region", region)
          put("logToConsole", 1)
          put("logLevel", 3)
          put("dataDir", dataDir)
          put("ua", "TapSDK-Android/${version}")
          put("lang", lang)
          put("platform", "Android")
          put("deviceId", deviceId)
          put("sdkArtifact", "Android")
          put("sdkModuleVer", version)
        }
        .toString()
  }
}
