package com.taptap.sdk.battle

import com.taptap.sdk.battle.internal.BattleManager
import com.taptap.sdk.battle.internal.BattleSDK
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote

/**
 * TapTap Online Battle SDK 提供在线对战功能
 */
object TapTapOnlineBattle {

    /**
     * SDK 版本号
     */
    @JvmField
    val Version = VERSION
    const val VERSION = "4.11.0-beta.3"

    /**
     * 请求建立 Session。
     *
     * @param listener 请求回调
     */
    @JvmStatic
    fun connect(listener: ConnectListener? = null) {
        // Every entry point below returns silently before initialization, so the listener is never
        // called.
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.connect(listener)
    }

    /**
     * 断开与服务端的连接。
     *
     * @param listener 请求回调
     */
    @JvmStatic
    fun disconnect(listener: DisconnectListener? = null) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.disconnect(listener)
    }

    /**
     * 创建对战房间。
     *
     * @param request  请求参数
     * @param listener 创建结果回调
     */
    @JvmStatic
    fun createRoom(request: CreateRoomConfig, listener: CreateRoomListener? = null) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.createRoom(request, listener)
    }

    /**
     * 匹配对战房间。
     *
     * @param request  请求参数
     * @param listener 匹配结果回调
     */
    @JvmStatic
    fun matchRoom(request: MatchRoomConfig, listener: MatchRoomListener? = null) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.matchRoom(request, listener)
    }

    /**
     * 获取房间列表。
     *
     * @param roomType 房间类型
     * @param offset   获取偏移量
     * @param limit    获取数量
     * @param listener 获取列表结果回调
     */
    @JvmStatic
    @JvmOverloads
    fun getRoomList(
        roomType: String = "",
        offset: Int = 0,
        limit: Int = 20,
        listener: GetRoomListListener? = null
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        // Defaults fetch the first 20 rooms of roomType ""; @JvmOverloads gives Java overloads
        // that drop trailing arguments.
        BattleManager.getRoomList(roomType, offset, limit, listener)
    }

    /**
     * 加入对战房间。
     *
     * @param roomId    房间ID
     * @param playerConfig 玩家的自定义配置
     * @param listener     加入结果回调
     */
    @JvmStatic
    @JvmOverloads
    fun joinRoom(
        roomId: String,
        playerConfig: PlayerConfig = PlayerConfig(),
        listener: JoinRoomListener? = null
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        // A default PlayerConfig is built on each call that omits it.
        BattleManager.joinRoom(roomId, playerConfig, listener)
    }

    /**
     * 玩家离开房间。
     *
     * @param listener 离开结果回调
     */
    @JvmStatic
    fun leaveRoom(listener: LeaveRoomListener? = null) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.leaveRoom(listener)
    }

    /**
     * 更新房间内自己的状态
     *
     * @param status   游戏业务需要的玩家状态
     * @param listener 更新结果回调
     */
    @JvmStatic
    fun updatePlayerCustomStatus(
        status: Int,
        listener: UpdatePlayerCustomStatusListener? = null
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.updatePlayerCustomStatus(status, listener)
    }

    /**
     * 更新玩家自定义数据
     *
     * @param properties 自定义属性Json字符串
     * @param listener   更新结果回调
     */
    @JvmStatic
    fun updatePlayerCustomProperties(
        properties: String,
        listener: UpdatePlayerCustomPropertiesListener? = null
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.updatePlayerCustomProperties(properties, listener)
    }

    /**
     * 更新房间属性
     *
     * @param roomName   房间名称
     * @param properties 自定义房间属性
     * @param listener   更新结果回调
     */
    @JvmStatic
    @JvmOverloads
    fun updateRoomProperties(
        roomName: String = "",
        properties: String = "",
        listener: UpdateRoomPropertiesListener? = null
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.updateRoomProperties(roomName, properties, listener)
    }

    /**
     * 请求开始帧同步
     *
     * @param listener 开始帧同步结果回调
     */
    @JvmStatic
    fun startFrameSync(listener: StartFrameSyncListener? = null) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.startFrameSync(listener)
    }

    /**
     * 发送帧同步数据
     *
     * @param data     帧同步数据
     * @param listener 发送帧同步结果回调
     */
    @JvmStatic
    fun sendFrameInput(data: String, listener: SendFrameInputListener? = null) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.sendFrameInput(data, listener)
    }

    /**
     * 停止帧同步
     *
     * @param listener 停止帧同步结果回调
     */
    @JvmStatic
    fun stopFrameSync(listener: StopFrameSyncListener? = null) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.stopFrameSync(listener)
    }

    /**
     * 将玩家踢出房间
     *
     * @param playerID 踢出的玩家ID
     * @param listener 踢除结果回调
     */
    @JvmStatic
    fun kickRoomPlayer(
        playerID: String,
        listener: KickRoomPlayerListener? = null
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.kickRoomPlayer(playerID, listener)
    }

    /**
     * 发送房间自定义消息
     *
     * @param msg       消息内容
     * @param type      消息类型
     * @param receivers 消息接收者
     * @param listener  发送消息结果回调
     */
    @JvmStatic
    @JvmOverloads
    fun sendCustomMessage(
        msg: String,
        type: Int = 0,
        receivers: List<String> = emptyList(),
        listener: SendCustomMessageListener? = null
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        // The defaults are type 0 and an empty receivers list.
        BattleManager.sendCustomMessage(msg, type, receivers, listener)
    }

    /**
     * 使用指定种子新建一个随机数生成器。
     * @param seed 随机种子，用于确定生成的伪随机数序列
     */
    @JvmStatic
    fun NewRandomNumberGenerator(seed: Int): RandomNumberGenerator {
        // Before initialization this returns a generator with id -1: randomInt gives 0 and free
        // does nothing.
        if (!TapSdkChecker.checkInitialize()) return RandomNumberGenerator()
        return RandomNumberGenerator(seed)
    }

    /**
     * 使用指定种子新建一个随机数生成器。
     * @param seed 随机种子，用于确定生成的伪随机数序列
     */
    @JvmStatic
    fun newRandomNumberGenerator(seed: Int): RandomNumberGenerator {
        // Lower-case alias; it keeps the same initialization check and fallback.
        return NewRandomNumberGenerator(seed)
    }

    /**
     * 获取下一个随机数。
     * @param objID 随机数生成器的 ID
     */
    @JvmStatic
    fun randomInt(objID: Long): Int {
        // Before initialization this returns 0, which callers cannot tell apart from a drawn 0.
        if (!TapSdkChecker.checkInitialize()) return 0
        return TapOnlineBattleRemote.randomInt(objID)
    }

    /**
     * 释放随机数生成器
     * @param objID 随机数生成器的 ID
     */
    @JvmStatic
    fun freeRandomNumberGenerator(objID: Long) {
        if (!TapSdkChecker.checkInitialize()) return
        // Works on a raw id without touching any RandomNumberGenerator holding it, so that object
        // keeps its id.
        TapOnlineBattleRemote.freeRandomNumberGenerator(objID)
    }

    /**
     * 设置日志等级
     *
     * @param level        日志等级
     * @param logToConsole 是否写入到日志系统
     */
    @JvmStatic
    fun setLogLevel(level: Int, logToConsole: Boolean = true) {
        if (!TapSdkChecker.checkInitialize()) return
        // logToConsole defaults to true; Java callers must pass it because there is no
        // @JvmOverloads here.
        BattleSDK.setLogLevel(level, logToConsole)
    }

    /**
     * SDK 版本号
     */
    @JvmStatic
    fun getVersion(): String? {
        // No initialization check here, and the value comes from BattleSDK rather than the VERSION
        // constant.
        return BattleSDK.getVersion()
    }

    /**
     * 注册在线对战通知回调
     *
     * @param listener 处理通知的 TapOnlineBattleCallback 对象
     */
    @JvmStatic
    fun registerOnlineBattleCallback(listener: TapOnlineBattleCallback) {
        if (!TapSdkChecker.checkInitialize()) return
        // Calls made before initialization leave the listener unregistered, so no notifications
        // reach it.
        BattleManager.registerBattleNotificationListener(listener)
    }

    /**
     * 取消注册在线对战通知回调
     *
     * @param listener 处理通知的 TapOnlineBattleCallback 对象
     */
    @JvmStatic
    fun unRegisterOnlineBattleCallback(listener: TapOnlineBattleCallback) {
        if (!TapSdkChecker.checkInitialize()) return
        BattleManager.unregisterBattleNotificationListener(listener)
    }
}
