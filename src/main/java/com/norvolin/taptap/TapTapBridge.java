/*
 * Exposes TapTap SDK features to GDScript as a Godot Android plugin: SDK init, login, compliance,
 * cloud save, leaderboards and online battle rooms. GDScript calls the @UsedByGodot methods, and
 * each asynchronous SDK result comes back as a declared Godot signal that emitOnUiThread posts to
 * the Activity's UI thread. Volatile flags shared between the Godot thread and SDK callback
 * threads control the flow. initialized is set only by the init callback and gates login, cloud
 * requests and battle registration, while cloudBusy lets one cloud request run at a time. Cloud
 * upload, download and delete each list archives first, pick the newest archive whose name
 * matches, and then act on its uuid, carrying their arguments through the pending* fields. Battle
 * fields track the connection and the current room, so a repeated join of that room can replay the
 * cached snapshot; onMainDestroy unregisters the callbacks and resets the init and cloud flags.
 */
package com.norvolin.taptap;

import android.app.Activity;
import android.util.Log;

import com.taptap.sdk.battle.ConnectListener;
import com.taptap.sdk.battle.CreateRoomListener;
import com.taptap.sdk.battle.DisconnectListener;
import com.taptap.sdk.battle.GetRoomListListener;
import com.taptap.sdk.battle.JoinRoomListener;
import com.taptap.sdk.battle.KickRoomPlayerListener;
import com.taptap.sdk.battle.LeaveRoomListener;
import com.taptap.sdk.battle.SendCustomMessageListener;
import com.taptap.sdk.battle.SendFrameInputListener;
import com.taptap.sdk.battle.StartFrameSyncListener;
import com.taptap.sdk.battle.StopFrameSyncListener;
import com.taptap.sdk.battle.TapOnlineBattleCallback;
import com.taptap.sdk.battle.TapTapOnlineBattle;
import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener;
import com.taptap.sdk.battle.UpdatePlayerCustomStatusListener;
import com.taptap.sdk.battle.UpdateRoomPropertiesListener;
import com.taptap.sdk.battle.model.CreateRoomConfig;
import com.taptap.sdk.battle.model.ErrorResponse;
import com.taptap.sdk.battle.model.FrameData;
import com.taptap.sdk.battle.model.FrameSyncInfo;
import com.taptap.sdk.battle.model.PlayerConfig;
import com.taptap.sdk.battle.model.PlayerInfo;
import com.taptap.sdk.battle.model.PlayerInputInfo;
import com.taptap.sdk.battle.model.RoomBasicInfo;
import com.taptap.sdk.battle.model.RoomConfig;
import com.taptap.sdk.battle.model.RoomInfo;
import com.taptap.sdk.battle.model.RoomListData;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TapTap SDK Godot 插件 Bridge。
 *
 * 覆盖：SDK 初始化、账号登录、云存档、防沉迷认证、排行榜、多人联机。
 * 以 Godot Signal 的形式把每一步异步结果回传给 GDScript：
 *
 *   sdk_initialized(ok, reason)
 *   login_succeeded(openId, name, avatar, unionId) / login_failed(code, message) / login_cancelled
 *   compliance_result(code, extra_json)
 *   cloud_status(status)
 *   cloud_archives(json)                           // [{uuid,file_id,name,summary,...}]
 *   cloud_uploaded(uuid, name) / cloud_downloaded(path) / cloud_deleted(uuid)
 *   cloud_failed(action, code, message)
 *   score_result(ok, code, message) / board_opened(ok, message)
 */
public class TapTapBridge extends GodotPlugin {

    private static final String TAG = "TapTapBridge";

    // ---------------- 状态 ----------------
    private volatile boolean initialized = false;
    /**
     * True from the moment initialize() posts its work until the init callback or an exception
     * answers. Together with initialized it turns repeat initialize() calls into silent no-ops.
     */
    private volatile boolean initPending = false;
    /**
     * Single-request gate for cloud save. Only beginCloudRequest sets it, and every success, error
     * and exception path of a cloud operation clears it. While it is set, any new cloud call fails
     * at once with cloud_failed code -3.
     */
    private volatile boolean cloudBusy = false;

    // 待上传信息
    private volatile String pendingUploadName = "";
    /**
     * These upload fields are written by cloudUpload before the list request and read later on SDK
     * callback threads by buildMetadata and UploadCallback, which is why they are volatile.
     * cloudBusy blocks any second upload until the first one finishes, so they cannot be
     * overwritten while in use.
     */
    private volatile String pendingUploadSummary = "";
    private volatile String pendingUploadExtra = "";
    private volatile String pendingUploadPath = "";
    private volatile int pendingUploadPlaytime = 0;
    // 待下载信息
    private volatile String pendingDownloadPath = "";
    /**
     * The list callback reads the name to pick the archive. The path is read only when the archive
     * bytes arrive, and both stay stable because cloudBusy is held for the whole download.
     */
    private volatile String pendingDownloadName = "";

    public TapTapBridge(Godot godot) {
        super(godot);
    }

    /**
     * GDScript finds this plugin by this name, so changing it breaks every script that looks the
     * singleton up.
     */
    @Override
    public String getPluginName() {
        return "TapTapBridge";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Godot's plugin emitSignal checks each emitted name and its argument types against this
        // set. Every emitOnUiThread call must use a name declared here with the same argument
        // count and boxed types, such as Integer for int codes.
        Set<SignalInfo> s = new HashSet<>();
        // sdk_initialized(ok, reason). The reason is a human-readable message, not a code.
        s.add(new SignalInfo("sdk_initialized", Boolean.class, String.class));
        s.add(new SignalInfo("login_succeeded", String.class, String.class, String.class, String.class));
        // login_failed(code, message). The codes used are -1 for no Activity, -2 for SDK not
        // initialized, -3 for an SDK failure or a null account, and -4 for an exception.
        s.add(new SignalInfo("login_failed", Integer.class, String.class));
        s.add(new SignalInfo("login_cancelled"));
        s.add(new SignalInfo("logged_out"));
        // compliance_result(code, extra). The SDK callback sends extra as JSON text, but
        // startCompliance sends plain message text with code 1200.
        s.add(new SignalInfo("compliance_result", Integer.class, String.class));
        s.add(new SignalInfo("cloud_archives", String.class));
        s.add(new SignalInfo("cloud_uploaded", String.class, String.class));
        s.add(new SignalInfo("cloud_downloaded", String.class));
        s.add(new SignalInfo("cloud_deleted", String.class));
        // cloud_failed(action, code, message). action is list, upload, download or delete. Local
        // codes are -1, -2, -3 and -404, and any other code comes from the SDK.
        s.add(new SignalInfo("cloud_failed", String.class, Integer.class, String.class));
        // cloud_status passes on the raw status int from the cloud save callback without
        // interpreting it.
        s.add(new SignalInfo("cloud_status", Integer.class));
        s.add(new SignalInfo("score_result", Boolean.class, Integer.class, String.class));
        s.add(new SignalInfo("board_opened", Boolean.class, String.class));
        // 多人联机
        s.add(new SignalInfo("battle_connected", Boolean.class, String.class, String.class));
        s.add(new SignalInfo("battle_connect_failed", Integer.class, String.class));
        s.add(new SignalInfo("battle_disconnected", Integer.class, String.class));
        s.add(new SignalInfo("battle_service_error"));
        // battle_room_list(ok, json, code, message). Success sends code 0 and an empty message;
        // failure sends "{}" as the JSON.
        s.add(new SignalInfo("battle_room_list", Boolean.class, String.class, Integer.class, String.class));
        s.add(new SignalInfo("battle_room_created", Boolean.class, String.class));
        s.add(new SignalInfo("battle_room_joined", Boolean.class, String.class));
        s.add(new SignalInfo("battle_room_left", Boolean.class, String.class));
        // battle_room_updated carries either a full room snapshot from fetchRoomInfo or the
        // partial payload from onRoomPropertiesChanged.
        s.add(new SignalInfo("battle_room_updated", Boolean.class, String.class));
        s.add(new SignalInfo("battle_player_entered", String.class, String.class));
        s.add(new SignalInfo("battle_player_left", String.class, String.class, String.class));
        s.add(new SignalInfo("battle_player_offline", String.class, String.class, String.class));
        s.add(new SignalInfo("battle_player_kicked", String.class, String.class));
        s.add(new SignalInfo("battle_player_props", String.class, String.class));
        s.add(new SignalInfo("battle_player_status", String.class, Integer.class));
        s.add(new SignalInfo("battle_room_players", String.class));
        s.add(new SignalInfo("battle_custom_message", String.class, String.class));
        s.add(new SignalInfo("battle_frame_sync_started", String.class));
        s.add(new SignalInfo("battle_frames", String.class));
        // battle_frame_sync_stopped(roomId, frameSyncId, reason), passed through from the SDK
        // unchanged.
        s.add(new SignalInfo("battle_frame_sync_stopped", String.class, Integer.class, Integer.class));
        // battle_action_failed(action, code, message) and battle_action_ok(action) share action
        // tags: message, status, props, room_props, kick, start_frame, stop_frame, and leave for
        // ok only.
        s.add(new SignalInfo("battle_action_failed", String.class, Integer.class, String.class));
        s.add(new SignalInfo("battle_action_ok", String.class));
        return s;
    }

    // ---------------- 初始化 ----------------

    private final TapInitCallback initCallback = new TapInitCallback() {
        // Marks the SDK ready before registering the compliance and cloud save callbacks. Those
        // callbacks are registered before sdk_initialized is emitted, so a GDScript handler that
        // starts compliance or a cloud request right away finds them in place and isInitialized()
        // already returns true.
        @Override
        public void onInitSuccess() {
            initPending = false;
            initialized = true;
            // A failure here is only logged and init still counts as successful. In that case
            // compliance_result never arrives from the SDK; only startCompliance's own error emits
            // send it.
            try {
                TapTapCompliance.registerComplianceCallback(complianceCallback);
            } catch (Throwable t) {
                Log.w(TAG, "register compliance callback failed", t);
            }
            // 云存档回调在初始化成功后注册
            registerCloudSaveCallback();
            Log.i(TAG, "TapSDK initialized");
            // Emitted last so that every flag and registration above is already done when GDScript
            // reacts.
            emitOnUiThread("sdk_initialized", true, "TapTap SDK 初始化成功");
        }

        @Override
        public void onInitFail(int code, String message) {
            initPending = false;
            initialized = false;
            Log.w(TAG, "TapSDK init failed: " + code + " " + message);
            emitOnUiThread("sdk_initialized", false,
                    "TapTap SDK 初始化失败(" + code + "): " + safe(message));
        }
    };

    /**
     * Forwards each compliance result as compliance_result(code, extraJson). It is held in a field
     * so the same instance can be unregistered in onMainDestroy.
     */
    private final TapTapComplianceCallback complianceCallback = new TapTapComplianceCallback() {
        @Override
        public void onComplianceResult(int code, Map<String, ?> extra) {
            // "{}" is the fallback, so a null extra map or a failed conversion still gives the
            // listener parseable JSON.
            String extraJson = "{}";
            if (extra != null) {
                try {
                    // org.json converts the map's entries into JSON object members. If it throws,
                    // extraJson keeps "{}".
                    extraJson = new JSONObject(extra).toString();
                } catch (Throwable t) {
                    Log.w(TAG, "compliance extra json failed", t);
                }
            }
            Log.i(TAG, "compliance result code=" + code + " extra=" + extraJson);
            emitOnUiThread("compliance_result", code, extraJson);
        }
    };

    /**
     * Only relays status ints from the SDK as cloud_status. It is registered after init succeeds
     * and unregistered in onMainDestroy.
     */
    private final TapCloudSaveCallback cloudSaveCallback = new TapCloudSaveCallback() {
        @Override
        public void onResult(int status) {
            Log.i(TAG, "cloud save status=" + status);
            emitOnUiThread("cloud_status", status);
        }
    };

    // ---------------- 对 GDScript 暴露的方法 ----------------

    @UsedByGodot
    public boolean isInitialized() {
        // Reads the volatile flag written on the SDK callback thread. It stays false while init is
        // still pending.
        return initialized;
    }

    /**
     * 初始化 TapSDK。
     * @param clientId    开发者后台的 Client ID
     * @param clientToken 开发者后台的 Client Token
     * @param enableLog   是否开启 SDK 日志
     */
    @UsedByGodot
    public void initialize(final String clientId, final String clientToken, final boolean enableLog) {
        // getActivity() can be null when the plugin is not attached to an Activity. Init needs its
        // application context, so the call fails at once.
        Activity activity = getActivity();
        if (activity == null) {
            emitOnUiThread("sdk_initialized", false, "Activity 不可用");
            return;
        }
        // Blank or whitespace-only values count as unset. The values are trimmed again where they
        // are passed to the SDK options.
        if (clientId == null || clientId.trim().isEmpty()
                || clientToken == null || clientToken.trim().isEmpty()) {
            emitOnUiThread("sdk_initialized", false, "TapTap Client ID / Token 未配置");
            return;
        }
        // A second call while init is running or already done returns without emitting anything.
        // GDScript should not wait for another sdk_initialized after such a call.
        if (initialized || initPending) {
            return;
        }
        // Set before posting to the UI thread, so a second call arriving before the Runnable runs
        // is already rejected by the check above.
        initPending = true;
        activity.runOnUiThread(() -> {
            try {
                TapTapSdkOptions options = new TapTapSdkOptions(
                        clientId.trim(),
                        clientToken.trim(),
                        0
                );
                options.setScreenOrientation(0);
                options.setEnableLog(enableLog);
                TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(true, false);
                // The callback is added before init is requested, so it is in place by the time
                // init reports its result.
                TapTapSdk.addInitCallback(initCallback);
                // The application context is passed rather than the Activity.
                TapTapSdk.init(activity.getApplicationContext(), options, complianceOptions);
                Log.i(TAG, "TapSDK init requested");
            } catch (Throwable t) {
                // A synchronous exception never reaches initCallback, so the flags are reset here,
                // which allows a later retry.
                initPending = false;
                initialized = false;
                Log.e(TAG, "TapSDK init exception", t);
                emitOnUiThread("sdk_initialized", false, "TapTap SDK 初始化异常: " + safe(t.getMessage()));
            }
        });
    }

    /** 同步读取当前登录账号，返回 JSON（含 logged_in 字段）。 */
    @UsedByGodot
    public String getCurrentAccountJson() {
        // Synchronous, unlike the signal-based methods. It returns {"logged_in":false} when there
        // is no account or the SDK throws. Otherwise the object has logged_in true plus open_id,
        // union_id, name, avatar and email, with each null value turned into "".
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            return accountToJson(account).toString();
        } catch (Throwable t) {
            Log.w(TAG, "getCurrentTapAccount failed", t);
            return "{\"logged_in\":false}";
        }
    }

    @UsedByGodot
    public void login() {
        // All outcomes arrive as signals. There is either one login_succeeded, login_failed or
        // login_cancelled for each call, or nothing if the SDK never calls back.
        Activity activity = getActivity();
        if (activity == null) {
            emitOnUiThread("login_failed", -1, "Activity 不可用");
            return;
        }
        // A pending init counts as not initialized, so calling login right after initialize()
        // returns -2 until sdk_initialized(true) has fired.
        if (!initialized) {
            emitOnUiThread("login_failed", -2, "TapTap SDK 尚未初始化");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // A cached account with a non-empty openId skips the login UI entirely and reports
                // login_succeeded straight from the cache.
                TapTapAccount cached = TapTapLogin.getCurrentTapAccount();
                if (cached != null && cached.getOpenId() != null && !cached.getOpenId().isEmpty()) {
                    emitAccount(cached);
                    return;
                }
                // Requests only the public_profile scope. The account that comes back goes through
                // emitAccount, just like the cached path.
                TapTapLogin.loginWithScopes(activity, new String[]{"public_profile"},
                        new TapTapCallback<TapTapAccount>() {
                            @Override
                            public void onSuccess(TapTapAccount account) {
                                emitAccount(account);
                            }

                            @Override
                            public void onFail(TapTapException exception) {
                                // A null exception still produces a non-empty message.
                                String msg = exception == null ? "登录失败" : safe(exception.getMessage());
                                Log.w(TAG, "login failed: " + msg);
                                emitOnUiThread("login_failed", -3, msg);
                            }

                            @Override
                            public void onCancel() {
                                emitOnUiThread("login_cancelled");
                            }
                        });
            } catch (Throwable t) {
                Log.e(TAG, "login exception", t);
                emitOnUiThread("login_failed", -4, "登录异常: " + safe(t.getMessage()));
            }
        });
    }

    /** 注销 TapTap 账号（同时退出合规认证）。 */
    @UsedByGodot
    public void logout() {
        // Each step has its own try, so a failed logout still exits compliance. logged_out is
        // emitted even if both calls threw.
        try {
            TapTapLogin.logout();
        } catch (Throwable t) {
            Log.w(TAG, "logout failed", t);
        }
        try {
            TapTapCompliance.exit();
        } catch (Throwable t) {
            Log.w(TAG, "compliance exit failed", t);
        }
        emitOnUiThread("logged_out");
    }

    // ---------------- 防沉迷 ----------------

    /** 拉起防沉迷认证界面。返回结果通过 compliance_result 回传。 */
    @UsedByGodot
    public void startCompliance(final String openId) {
        // Its errors reuse compliance_result with code 1200 and a plain text message in the slot
        // where the SDK callback puts JSON, so listeners must handle both forms.
        Activity activity = getActivity();
        if (activity == null) {
            emitOnUiThread("compliance_result", 1200, "Activity 不可用");
            return;
        }
        if (openId == null || openId.trim().isEmpty()) {
            emitOnUiThread("compliance_result", 1200, "openId 为空，无法开始防沉迷认证");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // The result arrives only through complianceCallback, which onInitSuccess
                // registers. There is no init check here, so calling this before init relies on
                // the SDK's own behaviour.
                TapTapCompliance.startup(activity, openId.trim());
                Log.i(TAG, "compliance startup requested");
            } catch (Throwable t) {
                Log.e(TAG, "compliance startup exception", t);
                emitOnUiThread("compliance_result", 1200,
                        "防沉迷认证启动失败: " + safe(t.getMessage()));
            }
        });
    }

    /** 关闭防沉迷认证。 */
    @UsedByGodot
    public void exitCompliance() {
        // Failures are only logged and no signal is emitted.
        try {
            TapTapCompliance.exit();
        } catch (Throwable t) {
            Log.w(TAG, "compliance exit failed", t);
        }
    }

    // ---------------- 云存档 ----------------

    @UsedByGodot
    public void cloudListArchives() {
        // When beginCloudRequest returns false it has already emitted cloud_failed; when it
        // returns true this method owns cloudBusy and must clear it on every exit.
        if (!beginCloudRequest("list")) return;
        try {
            // For a list request only onArchiveListResult and onRequestError end the operation.
            // The other callbacks are left empty because they belong to other request types.
            TapTapCloudSave.getArchiveList(new TapCloudSaveRequestCallback() {
                @Override
                public void onArchiveListResult(List<ArchiveData> list) {
                    // The flag is cleared before the emit is posted, so a GDScript handler for
                    // cloud_archives can start another cloud request immediately.
                    cloudBusy = false;
                    emitOnUiThread("cloud_archives", archiveListToJson(list));
                }

                @Override
                public void onArchiveCreated(ArchiveData data) {
                }

                @Override
                public void onArchiveUpdated(ArchiveData data) {
                }

                @Override
                public void onArchiveDeleted(ArchiveData data) {
                }

                @Override
                public void onArchiveDataResult(byte[] data) {
                }

                @Override
                public void onArchiveCoverResult(byte[] data) {
                }

                @Override
                public void onRequestError(int code, String message) {
                    cloudBusy = false;
                    emitCloudError("list", code, message);
                }
            });
        } catch (Throwable t) {
            // A synchronous throw means no callback will come, so the flag has to be released
            // here.
            cloudBusy = false;
            emitCloudError("list", -1, "获取云存档列表异常: " + safe(t.getMessage()));
        }
    }

    /**
     * 上传/覆盖云存档：先拉取列表，同名存档则更新，否则创建。
     * 不传封面。
     */
    @UsedByGodot
    public void cloudUpload(String localPath, String name, String summary, String extra, int playtime) {
        // The busy flag is taken before validation, so each validation failure below must clear it
        // again.
        if (!beginCloudRequest("upload")) return;
        if (localPath == null || localPath.isEmpty()) {
            cloudBusy = false;
            emitCloudError("upload", -1, "云存档文件路径为空");
            return;
        }
        if (name == null || name.isEmpty() || summary == null || summary.isEmpty()) {
            cloudBusy = false;
            emitCloudError("upload", -1, "存档名或描述为空");
            return;
        }
        // Stored in fields because the list callback and the upload callback run later on another
        // thread.
        pendingUploadPath = localPath;
        pendingUploadName = name;
        pendingUploadSummary = summary;
        // A null extra becomes "", while a null or empty name or summary has already been rejected
        // above.
        pendingUploadExtra = extra == null ? "" : extra;
        pendingUploadPlaytime = playtime;
        try {
            // The upload takes two requests: first list the archives to find one with the same
            // name, then update it or create a new one. cloudBusy stays held across both.
            TapTapCloudSave.getArchiveList(new TapCloudSaveRequestCallback() {
                @Override
                public void onArchiveListResult(List<ArchiveData> list) {
                    // Example: with archives named "slot1" modified at 100 and at 200, the one at
                    // 200 is updated and the older one stays untouched. With no "slot1" at all, a
                    // new archive is created.
                    ArchiveData existing = findLatestByName(list, pendingUploadName);
                    if (existing != null) {
                        // This callback does not clear cloudBusy; UploadCallback releases it when
                        // the update or create finishes.
                        updateArchive(existing.getUuid());
                    } else {
                        createArchive();
                    }
                }

                @Override
                public void onArchiveCreated(ArchiveData data) {
                }

                @Override
                public void onArchiveUpdated(ArchiveData data) {
                }

                @Override
                public void onArchiveDeleted(ArchiveData data) {
                }

                @Override
                public void onArchiveDataResult(byte[] data) {
                }

                @Override
                public void onArchiveCoverResult(byte[] data) {
                }

                @Override
                public void onRequestError(int code, String message) {
                    cloudBusy = false;
                    emitCloudError("upload", code, message);
                }
            });
        } catch (Throwable t) {
            cloudBusy = false;
            emitCloudError("upload", -1, "上传云存档异常: " + safe(t.getMessage()));
        }
    }

    /**
     * Creates a new archive from the pending upload fields. If the SDK throws synchronously, busy
     * is cleared and cloud_failed is sent with -1.
     */
    private void createArchive() {
        try {
            ArchiveMetadata meta = buildMetadata();
            // null is passed for the cover, so no cover image is uploaded.
            TapTapCloudSave.createArchive(meta, pendingUploadPath, null, new UploadCallback());
        } catch (Throwable t) {
            cloudBusy = false;
            emitCloudError("upload", -1, "创建云存档异常: " + safe(t.getMessage()));
        }
    }

    /**
     * Overwrites the archive with the given uuid using fresh metadata and the same local file.
     */
    private void updateArchive(String uuid) {
        try {
            ArchiveMetadata meta = buildMetadata();
            TapTapCloudSave.updateArchive(uuid, meta, pendingUploadPath, null, new UploadCallback());
        } catch (Throwable t) {
            cloudBusy = false;
            emitCloudError("upload", -1, "更新云存档异常: " + safe(t.getMessage()));
        }
    }

    /**
     * Reads the pending fields at call time. It is called only while cloudBusy is held, so they
     * still hold this upload's values.
     */
    private ArchiveMetadata buildMetadata() {
        return new ArchiveMetadata.Builder()
                .setName(pendingUploadName)
                .setSummary(pendingUploadSummary)
                .setExtra(pendingUploadExtra)
                .setPlaytime(pendingUploadPlaytime)
                .build();
    }

    /**
     * Shared by create and update. Only onArchiveCreated, onArchiveUpdated and onRequestError end
     * the upload, and both success paths emit the same cloud_uploaded signal.
     */
    private class UploadCallback implements TapCloudSaveRequestCallback {
        @Override
        public void onArchiveCreated(ArchiveData data) {
            // When the SDK returns no data, the signal falls back to the requested name and an
            // empty uuid.
            String name = data == null ? pendingUploadName : safe(data.getName());
            cloudBusy = false;
            emitOnUiThread("cloud_uploaded", data == null ? "" : safe(data.getUuid()), name);
        }

        @Override
        public void onArchiveUpdated(ArchiveData data) {
            String name = data == null ? pendingUploadName : safe(data.getName());
            cloudBusy = false;
            emitOnUiThread("cloud_uploaded", data == null ? "" : safe(data.getUuid()), name);
        }

        @Override
        public void onArchiveDeleted(ArchiveData data) {
        }

        @Override
        public void onArchiveListResult(List<ArchiveData> list) {
        }

        @Override
        public void onArchiveDataResult(byte[] data) {
        }

        @Override
        public void onArchiveCoverResult(byte[] data) {
        }

        @Override
        public void onRequestError(int code, String message) {
            cloudBusy = false;
            emitCloudError("upload", code, message);
        }
    }

    @UsedByGodot
    public void cloudDownload(String targetPath, String name) {
        // Same busy-flag rule as upload: every early return below clears cloudBusy.
        if (!beginCloudRequest("download")) return;
        if (targetPath == null || targetPath.isEmpty()) {
            cloudBusy = false;
            emitCloudError("download", -1, "下载目标路径为空");
            return;
        }
        if (name == null || name.isEmpty()) {
            cloudBusy = false;
            emitCloudError("download", -1, "存档名为空");
            return;
        }
        // Read later by the list callback and the data callback, after this method has returned.
        pendingDownloadPath = targetPath;
        pendingDownloadName = name;
        try {
            TapTapCloudSave.getArchiveList(new TapCloudSaveRequestCallback() {
                @Override
                public void onArchiveListResult(List<ArchiveData> list) {
                    // Only the most recently modified archive with this name is downloaded. -404
                    // is a local code meaning no archive has that name.
                    ArchiveData existing = findLatestByName(list, pendingDownloadName);
                    if (existing == null) {
                        cloudBusy = false;
                        emitCloudError("download", -404, "云端还没有这个存档");
                        return;
                    }
                    // cloudBusy stays held into requestArchiveData, which releases it on every
                    // outcome.
                    requestArchiveData(existing);
                }

                @Override
                public void onArchiveCreated(ArchiveData data) {
                }

                @Override
                public void onArchiveUpdated(ArchiveData data) {
                }

                @Override
                public void onArchiveDeleted(ArchiveData data) {
                }

                @Override
                public void onArchiveDataResult(byte[] data) {
                }

                @Override
                public void onArchiveCoverResult(byte[] data) {
                }

                @Override
                public void onRequestError(int code, String message) {
                    cloudBusy = false;
                    emitCloudError("download", code, message);
                }
            });
        } catch (Throwable t) {
            cloudBusy = false;
            emitCloudError("download", -1, "下载云存档异常: " + safe(t.getMessage()));
        }
    }

    /**
     * Fetching the bytes needs both the uuid and the fileId, so they are taken from the list entry
     * found by name.
     */
    private void requestArchiveData(ArchiveData data) {
        try {
            TapTapCloudSave.getArchiveData(data.getUuid(), data.getFileId(), new TapCloudSaveRequestCallback() {
                @Override
                public void onArchiveListResult(List<ArchiveData> list) {
                }

                @Override
                public void onArchiveCreated(ArchiveData d) {
                }

                @Override
                public void onArchiveUpdated(ArchiveData d) {
                }

                @Override
                public void onArchiveDeleted(ArchiveData d) {
                }

                @Override
                public void onArchiveCoverResult(byte[] d) {
                }

                @Override
                public void onArchiveDataResult(byte[] rawData) {
                    // The busy flag is released before the file write, so the target path is read
                    // first. A write failure still reports cloud_failed, but another request may
                    // already have started.
                    String targetPath = pendingDownloadPath;
                    cloudBusy = false;
                    // A null byte array counts as a failure. An empty array is written out as an
                    // empty file.
                    if (rawData == null) {
                        emitCloudError("download", -1, "云端存档为空");
                        return;
                    }
                    try {
                        File target = new File(targetPath);
                        // Missing parent directories are created. If mkdirs fails,
                        // FileOutputStream throws, and the download is reported with code -2.
                        File parent = target.getParentFile();
                        if (parent != null) {
                            // noinspection ResultOfMethodCallIgnored
                            parent.mkdirs();
                        }
                        // try-with-resources closes the stream on success or failure. An existing
                        // file at the path is overwritten.
                        try (FileOutputStream out = new FileOutputStream(target)) {
                            out.write(rawData);
                            out.flush();
                        }
                        // Sends the absolute path, which can differ from the argument when a
                        // relative path was given.
                        emitOnUiThread("cloud_downloaded", target.getAbsolutePath());
                    } catch (Throwable t) {
                        Log.e(TAG, "write downloaded archive failed", t);
                        emitCloudError("download", -2, "写入本地云存档文件失败: " + safe(t.getMessage()));
                    }
                }

                @Override
                public void onRequestError(int code, String message) {
                    cloudBusy = false;
                    emitCloudError("download", code, message);
                }
            });
        } catch (Throwable t) {
            cloudBusy = false;
            emitCloudError("download", -1, "请求云存档数据异常: " + safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void cloudDelete(final String name) {
        if (!beginCloudRequest("delete")) return;
        try {
            TapTapCloudSave.getArchiveList(new TapCloudSaveRequestCallback() {
                @Override
                public void onArchiveListResult(List<ArchiveData> list) {
                    // Only the newest archive with this name is deleted; older archives with the
                    // same name stay.
                    ArchiveData existing = findLatestByName(list, name);
                    if (existing == null) {
                        cloudBusy = false;
                        emitCloudError("delete", -404, "云端还没有这个存档");
                        return;
                    }
                    deleteArchive(existing);
                }

                @Override
                public void onArchiveCreated(ArchiveData data) {
                }

                @Override
                public void onArchiveUpdated(ArchiveData data) {
                }

                @Override
                public void onArchiveDeleted(ArchiveData data) {
                }

                @Override
                public void onArchiveDataResult(byte[] data) {
                }

                @Override
                public void onArchiveCoverResult(byte[] data) {
                }

                @Override
                public void onRequestError(int code, String message) {
                    cloudBusy = false;
                    emitCloudError("delete", code, message);
                }
            });
        } catch (Throwable t) {
            cloudBusy = false;
            emitCloudError("delete", -1, "删除云存档异常: " + safe(t.getMessage()));
        }
    }

    /**
     * Deletes by uuid. onArchiveDeleted and onRequestError both release cloudBusy.
     */
    private void deleteArchive(ArchiveData data) {
        try {
            TapTapCloudSave.deleteArchive(data.getUuid(), new TapCloudSaveRequestCallback() {
                @Override
                public void onArchiveListResult(List<ArchiveData> list) {
                }

                @Override
                public void onArchiveCreated(ArchiveData d) {
                }

                @Override
                public void onArchiveUpdated(ArchiveData d) {
                }

                @Override
                public void onArchiveDeleted(ArchiveData d) {
                    cloudBusy = false;
                    // The uuid comes from the SDK's callback data and is "" when that data is
                    // null.
                    emitOnUiThread("cloud_deleted", d == null ? "" : safe(d.getUuid()));
                }

                @Override
                public void onArchiveDataResult(byte[] raw) {
                }

                @Override
                public void onArchiveCoverResult(byte[] raw) {
                }

                @Override
                public void onRequestError(int code, String message) {
                    cloudBusy = false;
                    emitCloudError("delete", code, message);
                }
            });
        } catch (Throwable t) {
            cloudBusy = false;
            emitCloudError("delete", -1, "删除云存档异常: " + safe(t.getMessage()));
        }
    }

    // ---------------- 排行榜 ----------------

    @UsedByGodot
    public void submitLeaderboardScore(String leaderboardId, int score) {
        // There is no init or busy check. Each call submits one score for one leaderboard. Codes
        // are -1 for a missing ID, -2 for an exception, 0 for success, and otherwise the SDK's
        // failure code.
        if (leaderboardId == null || leaderboardId.trim().isEmpty()) {
            emitOnUiThread("score_result", false, -1, "排行榜 ID 未配置");
            return;
        }
        try {
            List<SubmitScoresRequest.ScoreItem> items = new ArrayList<>();
            items.add(new SubmitScoresRequest.ScoreItem(leaderboardId.trim(), score));
            TapTapLeaderboard.submitScores(
                    items,
                    new ITapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                        @Override
                        public void onSuccess(SubmitScoresResponse response) {
                            // score is captured by the anonymous callback, which works because the
                            // parameter is never reassigned.
                            Log.i(TAG, "submitScores ok, score=" + score);
                            emitOnUiThread("score_result", true, 0, "分数已提交：" + score);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Log.w(TAG, "submitScores failed: " + code + " " + message);
                            // Falls back to a default text only when the SDK message is null.
                            emitOnUiThread("score_result", false, code,
                                    message == null ? "分数提交失败" : message);
                        }
                    });
        } catch (Throwable t) {
            Log.e(TAG, "submitScores exception", t);
            emitOnUiThread("score_result", false, -2, "分数提交异常: " + safe(t.getMessage()));
        }
    }

    /**
     * 打开排行榜面板；scopeId 为空时使用 "public"。
     */
    @UsedByGodot
    public void openLeaderboard(final String leaderboardId, final String scopeId) {
        // Runs on the UI thread because it shows SDK UI tied to the Activity.
        Activity activity = getActivity();
        if (activity == null) {
            emitOnUiThread("board_opened", false, "Activity 不可用");
            return;
        }
        if (leaderboardId == null || leaderboardId.trim().isEmpty()) {
            emitOnUiThread("board_opened", false, "排行榜 ID 未配置");
            return;
        }
        // Example: a null or "  " scope becomes "public", and " weekly " becomes "weekly".
        final String finalScope = (scopeId == null || scopeId.trim().isEmpty()) ? "public" : scopeId.trim();
        activity.runOnUiThread(() -> {
            try {
                TapTapLeaderboard.openLeaderboard(activity, leaderboardId.trim(), finalScope);
                // Sent right after openLeaderboard returns without throwing. No SDK callback
                // confirms that the panel was shown.
                emitOnUiThread("board_opened", true, "");
            } catch (Throwable t) {
                Log.e(TAG, "openLeaderboard exception", t);
                emitOnUiThread("board_opened", false, "排行榜面板打开失败: " + safe(t.getMessage()));
            }
        });
    }

    // ---------------- 内部 ----------------

    private void registerCloudSaveCallback() {
        // A registration failure is only logged, and then cloud_status never fires.
        try {
            TapTapCloudSave.registerCloudSaveCallback(cloudSaveCallback);
        } catch (Throwable t) {
            Log.w(TAG, "register cloud save callback failed", t);
        }
    }

    /**
     * Checks happen in order: not initialized gives -2, another request running gives -3. Only
     * when both pass does it take the flag and return true.
     */
    private boolean beginCloudRequest(String action) {
        if (!initialized) {
            emitCloudError(action, -2, "TapTap SDK 尚未初始化");
            return false;
        }
        if (cloudBusy) {
            emitCloudError(action, -3, "已有云存档请求进行中");
            return false;
        }
        cloudBusy = true;
        return true;
    }

    /**
     * Returns the entry whose name equals name exactly and has the largest modified time, skipping
     * null entries. Example: modified times 100, 300, 300 return the first entry with 300, because
     * only a strictly greater time replaces best. A null list, a null name or no match returns
     * null.
     */
    private ArchiveData findLatestByName(List<ArchiveData> list, String name) {
        if (list == null || name == null) return null;
        ArchiveData best = null;
        for (ArchiveData d : list) {
            if (d == null) continue;
            if (!name.equals(d.getName())) continue;
            if (best == null || d.getModifiedTime() > best.getModifiedTime()) {
                best = d;
            }
        }
        return best;
    }

    /**
     * Builds a JSON array with one object per non-null archive. If serializing an item throws,
     * that item is left out and the rest are kept. A null list gives "[]".
     */
    private String archiveListToJson(List<ArchiveData> list) {
        JSONArray arr = new JSONArray();
        if (list != null) {
            for (ArchiveData d : list) {
                if (d == null) continue;
                try {
                    JSONObject o = new JSONObject();
                    o.put("uuid", safe(d.getUuid()));
                    o.put("file_id", safe(d.getFileId()));
                    o.put("name", safe(d.getName()));
                    o.put("summary", safe(d.getSummary()));
                    o.put("extra", safe(d.getExtra()));
                    o.put("playtime", d.getPlaytime());
                    o.put("save_size", d.getSaveSize());
                    o.put("cover_size", d.getCoverSize());
                    o.put("created_time", d.getCreatedTime());
                    o.put("modified_time", d.getModifiedTime());
                    arr.put(o);
                } catch (Throwable t) {
                    Log.w(TAG, "serialize archive failed", t);
                }
            }
        }
        return arr.toString();
    }

    /**
     * Always returns an object, even if a put throws. logged_in is written first, so it is present
     * in every result.
     */
    private JSONObject accountToJson(TapTapAccount account) {
        JSONObject o = new JSONObject();
        try {
            if (account == null) {
                o.put("logged_in", false);
                return o;
            }
            o.put("logged_in", true);
            o.put("open_id", safe(account.getOpenId()));
            o.put("union_id", safe(account.getUnionId()));
            o.put("name", safe(account.getName()));
            o.put("avatar", safe(account.getAvatar()));
            o.put("email", safe(account.getEmail()));
        } catch (Throwable t) {
            Log.w(TAG, "serialize account failed", t);
        }
        return o;
    }

    /**
     * A null account becomes login_failed -3. The argument order is openId, name, avatar, unionId,
     * which matches the login_succeeded declaration.
     */
    private void emitAccount(TapTapAccount account) {
        if (account == null) {
            emitOnUiThread("login_failed", -3, "TapTap 账号为空");
            return;
        }
        emitOnUiThread("login_succeeded",
                safe(account.getOpenId()),
                safe(account.getName()),
                safe(account.getAvatar()),
                safe(account.getUnionId()));
    }

    /**
     * Every cloud error goes through here, so cloud_failed always gets a non-null message.
     */
    private void emitCloudError(String action, int code, String message) {
        emitOnUiThread("cloud_failed", action, code, safe(message));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Posting to the UI thread delivers signals in the order they were posted. Without an Activity
     * the signal is emitted directly on the calling thread, which may be an SDK thread.
     */
    private void emitOnUiThread(String signal, Object... args) {
        Activity activity = getActivity();
        if (activity == null) {
            emitSignal(signal, args);
            return;
        }
        activity.runOnUiThread(() -> emitSignal(signal, args));
    }

    // ---------------- 线上多人联机 ----------------

    private final TapOnlineBattleCallback battleCallback = new TapOnlineBattleCallback() {
        // A server-side disconnect resets the connection flags so the next battleConnect really
        // reconnects. battleRoomId and lastRoomJson are kept, but the cached join shortcut also
        // needs battleOnline, so it stays off until a reconnect.
        @Override
        public void onDisconnected(int code, String errMsg) {
            battleOnline = false;
            battleConnecting = false;
            pendingConnect = null;
            emitOnUiThread("battle_disconnected", code, safe(errMsg));
        }

        @Override
        public void onBattleServiceError() {
            emitOnUiThread("battle_service_error");
        }

        @Override
        public void onRoomPropertiesChanged(String roomId, String name, String customProperties) {
            JSONObject o = new JSONObject();
            // This is a partial payload holding only the room id, name and custom properties. It
            // shares the battle_room_updated signal with full snapshots, so listeners must handle
            // both shapes.
            put(o, "room_id", roomId); put(o, "name", name); put(o, "props", customProperties);
            emitOnUiThread("battle_room_updated", true, o.toString());
        }

        @Override
        public void onPlayerCustomPropertiesChanged(String playerId, String customString) {
            // Raw custom strings are passed through without JSON wrapping.
            emitOnUiThread("battle_player_props", safe(playerId), safe(customString));
        }

        @Override
        public void onPlayerCustomStatusChanged(String playerId, int status) {
            emitOnUiThread("battle_player_status", safe(playerId), status);
        }

        @Override
        public void onFrameSyncStarted(FrameSyncInfo info) {
            JSONObject o = new JSONObject();
            if (info != null) {
                put(o, "frame_sync_id", info.getFrameSyncId());
                put(o, "seed", info.getSeed());
                put(o, "server_time", info.getServerTime());
                put(o, "room", roomToJson(info.getRoomInfo()));
            }
            emitOnUiThread("battle_frame_sync_started", o.toString());
        }

        @Override
        public void onFrameReceived(FrameData frame) {
            // Frames that are null or have no inputs produce no battle_frames signal at all.
            // Listeners therefore see only frames that carry input.
            if (frame == null || frame.getInputs() == null || frame.getInputs().isEmpty()) return;
            JSONArray inputs = new JSONArray();
            // Null inputs are skipped. Each remaining input becomes {player_id, data}, with null
            // values written as "".
            for (PlayerInputInfo in : frame.getInputs()) {
                if (in == null) continue;
                JSONObject o = new JSONObject();
                put(o, "player_id", in.getPlayerId()); put(o, "data", in.getData());
                inputs.put(o);
            }
            JSONObject o = new JSONObject();
            // Payload shape: {"frame_id": id, "inputs": [...]}.
            put(o, "frame_id", frame.getId()); put(o, "inputs", inputs);
            emitOnUiThread("battle_frames", o.toString());
        }

        @Override
        public void onFrameSyncStopped(String roomId, int frameSyncId, int reason) {
            emitOnUiThread("battle_frame_sync_stopped", safe(roomId), frameSyncId, reason);
        }

        @Override
        public void onPlayerOffline(String roomId, String roomOwnerId, String playerId) {
            emitOnUiThread("battle_player_offline", safe(roomId), safe(roomOwnerId), safe(playerId));
        }

        @Override
        public void onPlayerLeft(String roomId, String roomOwnerId, String playerId) {
            emitOnUiThread("battle_player_left", safe(roomId), safe(roomOwnerId), safe(playerId));
        }

        @Override
        public void onPlayerEntered(String roomId, PlayerInfo player) {
            // A null player is sent as "{}"; otherwise the payload is playerToJson's
            // id/status/custom_status/props object.
            emitOnUiThread("battle_player_entered", safe(roomId), player == null ? "{}" : playerToJson(player).toString());
        }

        @Override
        public void onCustomMessageReceived(String senderId, String message) {
            emitOnUiThread("battle_custom_message", safe(senderId), safe(message));
        }

        @Override
        public void onPlayerKicked(String roomId, String playerId) {
            emitOnUiThread("battle_player_kicked", safe(roomId), safe(playerId));
        }
    };

    /**
     * Set only after registerOnlineBattleCallback succeeds, and reset in onMainDestroy.
     */
    private volatile boolean battleRegistered = false;
    /**
     * True only between a connect success and a disconnect, either local or from the server.
     */
    private volatile boolean battleOnline = false;
    /**
     * Stops a second connect from starting while one is running; the running attempt's listener
     * reports the result.
     */
    private volatile boolean battleConnecting = false;
    /**
     * Set from the connect success and kept after disconnect. battleConnect replays it when it is
     * already online.
     */
    private volatile String battlePlayerId = "";
    /**
     * Holds the listener of the running connect and is cleared on success, failure, exception or
     * disconnect.
     */
    private volatile ConnectListener pendingConnect = null;
    // 当前房间追踪：保存 roomId / 最近一次房间快照，用于恢复与刷新
    private volatile String battleRoomId = "";
    /**
     * Stops fetchRoomInfo from starting a second read while one is running.
     */
    private volatile boolean fetchingRoom = false;
    // 最近一次房间快照 JSON
    private volatile String lastRoomJson = "";

    /** 注册多人联机回调（需在 sdk_initialized 成功后调用）。 */
    @UsedByGodot
    public void battleRegisterCallback() {
        // Idempotent. Failures are reported through battle_connect_failed: -2 when init is not
        // done, -5 when registration throws.
        if (battleRegistered) return;
        if (!initialized) {
            emitOnUiThread("battle_connect_failed", -2, "TapTap SDK 尚未初始化");
            return;
        }
        try {
            TapTapOnlineBattle.registerOnlineBattleCallback(battleCallback);
            battleRegistered = true;
        } catch (Throwable t) {
            Log.e(TAG, "register battle callback failed", t);
            emitOnUiThread("battle_connect_failed", -5, "多人联机初始化失败: " + safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleConnect() {
        // Registration is idempotent through battleRegistered, so every connect attempt can safely
        // try it first. A failed registration has already emitted battle_connect_failed, so the
        // connect stops there.
        battleRegisterCallback();
        if (!battleRegistered) return;
        // When already online, battle_connected is sent again with the cached player id, without
        // contacting the server.
        if (battleOnline) {
            emitOnUiThread("battle_connected", true, safe(battlePlayerId), "");
            return;
        }
        // A call during a running connect returns with no signal; the result of the running
        // attempt answers it.
        if (battleConnecting) return;
        battleConnecting = true;
        pendingConnect = new ConnectListener() {
            @Override
            public void onSuccess(String ownPlayerId) {
                battleConnecting = false;
                battleOnline = true;
                // The player id is cached so battleMyPlayerId and the already-online shortcut can
                // return it.
                battlePlayerId = safe(ownPlayerId);
                pendingConnect = null;
                emitOnUiThread("battle_connected", true, safe(ownPlayerId), "");
            }

            @Override
            public void onFailure(ErrorResponse error) {
                battleConnecting = false;
                battleOnline = false;
                pendingConnect = null;
                emitOnUiThread("battle_connect_failed",
                        error == null ? -1 : error.getCode(),
                        error == null ? "连接失败" : safe(error.getMsg()));
            }
        };
        try {
            TapTapOnlineBattle.connect(pendingConnect);
        } catch (Throwable t) {
            // battleOnline is not touched here; it was already false, because the check above only
            // lets offline calls through.
            battleConnecting = false;
            pendingConnect = null;
            Log.e(TAG, "battle connect failed", t);
            emitOnUiThread("battle_connect_failed", -5, "连接异常: " + safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleDisconnect() {
        // Flags are cleared before the SDK call, so battleIsConnected() returns false at once,
        // even if the disconnect later fails. Room tracking is left as it is.
        battleOnline = false;
        battleConnecting = false;
        pendingConnect = null;
        try {
            TapTapOnlineBattle.disconnect(new DisconnectListener() {
                @Override
                public void onSuccess() {
                    // Code 0 marks a local disconnect that succeeded.
                    emitOnUiThread("battle_disconnected", 0, "已断开");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_disconnected",
                            error == null ? -1 : error.getCode(),
                            error == null ? "断开失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            emitOnUiThread("battle_disconnected", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public boolean battleIsConnected() {
        return battleOnline;
    }

    /** 拉取当前房间信息（成功后回 battle_room_updated / battle_room_players）。 */
    @UsedByGodot
    public void battleFetchRoomInfo() {
        // Does nothing and emits nothing when no room is tracked or a fetch is already running.
        fetchRoomInfo();
    }

    @UsedByGodot
    public String battleMyPlayerId() {
        // Returns "" until the first successful connect.
        return safe(battlePlayerId);
    }

    // ---------------- 房间追踪 ----------------

    private void trackRoom(RoomInfo room) {
        // A null room clears the tracked id but keeps the previous lastRoomJson. fetchingRoom is
        // reset, so a refresh can run right away.
        battleRoomId = room == null ? "" : safe(room.getId());
        fetchingRoom = false;
        if (room != null) lastRoomJson = roomToJson(room).toString();
    }

    private void forgetRoom() {
        // Clears everything room-related, so later fetches do nothing and the join shortcut no
        // longer matches.
        battleRoomId = "";
        lastRoomJson = "";
        fetchingRoom = false;
    }

    // 以 joinRoom 重新拉取已在房间的信息
    private void fetchRoomInfo() {
        // Both early returns are silent, so callers get no signal when nothing is fetched.
        if (fetchingRoom) return;
        if (battleRoomId == null || battleRoomId.isEmpty()) return;
        fetchingRoom = true;
        try {
            // Calling joinRoom on the room we already track, with a default player config, is how
            // the current room state is re-read. The fetchingRoom flag keeps a second read from
            // starting while one is running.
            TapTapOnlineBattle.joinRoom(battleRoomId, new PlayerConfig(), new JoinRoomListener() {
                @Override
                public void onSuccess(RoomInfo room) {
                    // room_id is added next to roomToJson's id key, so this full snapshot also has
                    // the room_id field that the partial payload from onRoomPropertiesChanged
                    // uses.
                    fetchingRoom = false;
                    JSONObject o = roomToJson(room);
                    put(o, "room_id", safe(room == null ? "" : room.getId()));
                    emitOnUiThread("battle_room_updated", true, o.toString());
                    // Reads back the players array that roomToJson stored, and emits it separately
                    // as battle_room_players.
                    JSONArray players = o.optJSONArray("players");
                    emitOnUiThread("battle_room_players", players == null ? "[]" : players.toString());
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    // A failed refresh is only logged, and no signal tells GDScript that it
                    // failed.
                    fetchingRoom = false;
                    Log.w(TAG, "fetch room info failed: " + (error == null ? "?" : error.getMsg()));
                }
            });
        } catch (Throwable t) {
            fetchingRoom = false;
            Log.w(TAG, "fetch room info failed", t);
        }
    }

    @UsedByGodot
    public void battleCreateRoom(String name, String type, int maxPlayers,
                                 String roomProps, String playerStatus, String playerProps) {
        // Lets only the first of onSuccess and onFailure emit battle_room_created, so a second
        // callback for the same request is dropped.
        AtomicBoolean done = new AtomicBoolean(false);
        try {
            // The player count is clamped: 0 or -3 becomes 4, 8 stays 8, and 50 becomes 20.
            RoomConfig room = new RoomConfig(
                    maxPlayers <= 0 ? 4 : Math.min(maxPlayers, 20),
                    safe(type),
                    new HashMap<>(),
                    safe(name),
                    safe(roomProps));
            // parseInt maps "2" to 2, and null, "" or "abc" to 0.
            PlayerConfig player = new PlayerConfig(parseInt(playerStatus), safe(playerProps));
            CreateRoomConfig config = new CreateRoomConfig(room, player);
            TapTapOnlineBattle.createRoom(config, new CreateRoomListener() {
                @Override
                public void onSuccess(RoomInfo roomInfo) {
                    if (!done.compareAndSet(false, true)) return;
                    // The created room becomes the tracked room, so fetchRoomInfo and the join
                    // shortcut work for the creator.
                    trackRoom(roomInfo);
                    // trackRoom 未写入快照时补一份
                    if (lastRoomJson == null || lastRoomJson.isEmpty()) {
                        lastRoomJson = roomToJson(roomInfo).toString();
                    }
                    // The payload is roomToJson's snapshot, without the extra room_id key that
                    // fetchRoomInfo adds.
                    emitOnUiThread("battle_room_created", true, roomToJson(roomInfo).toString());
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    if (!done.compareAndSet(false, true)) return;
                    // Failure payloads are {"code", "message"} JSON objects built by errorJson.
                    emitOnUiThread("battle_room_created", false, errorJson(error));
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "battle create room failed", t);
            // -5 marks a synchronous exception, matching the other battle methods.
            emitOnUiThread("battle_room_created", false, errorJson(-5, safe(t.getMessage())));
        }
    }

    @UsedByGodot
    public void battleGetRoomList(String searchKey, int offset, int limit) {
        try {
            // offset and limit go to the SDK unchecked; a null searchKey becomes "".
            TapTapOnlineBattle.getRoomList(safe(searchKey), offset, limit, new GetRoomListListener() {
                @Override
                public void onSuccess(RoomListData data) {
                    JSONObject o = new JSONObject();
                    JSONArray rooms = new JSONArray();
                    // has_more is false and offset is 0 when the SDK returns no data.
                    put(o, "has_more", data != null && data.getHasMore());
                    put(o, "offset", data == null ? 0 : data.getOffset());
                    if (data != null && data.getRooms() != null) {
                        for (RoomBasicInfo r : data.getRooms()) {
                            if (r == null) continue;
                            JSONObject item = new JSONObject();
                            // Each list entry uses the key id, unlike the room_id key in partial
                            // and refreshed snapshots.
                            put(item, "id", r.getId()); put(item, "name", r.getName());
                            put(item, "type", r.getType()); put(item, "props", r.getCustomProperties());
                            put(item, "max_players", r.getMaxPlayerCount());
                            put(item, "player_count", r.getPlayerCount());
                            put(item, "create_time", r.getCreateTime());
                            rooms.put(item);
                        }
                    }
                    put(o, "rooms", rooms);
                    // Success always sends code 0 and an empty message, so listeners can check the
                    // boolean alone.
                    emitOnUiThread("battle_room_list", true, o.toString(), 0, "");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_room_list", false, "{}",
                            error == null ? -1 : error.getCode(),
                            error == null ? "获取房间列表失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "battle room list failed", t);
            emitOnUiThread("battle_room_list", false, "{}", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleJoinRoom(String roomId, String playerStatus, String playerProps) {
        String requested = safe(roomId);
        try {
            // 已在该房间且在线时直接回放缓存快照，并刷新房间信息
            if (requested != null && !requested.isEmpty()
                    && requested.equals(battleRoomId) && battleOnline) {
                // Shortcut for rejoining the room already tracked while online. The cached
                // snapshot is sent at once, and the refresh started here reports later through
                // battle_room_updated and battle_room_players.
                fetchRoomInfo();
                emitOnUiThread("battle_room_joined", true,
                        lastRoomJson == null ? "{}" : lastRoomJson);
                return;
            }
            // Status comes from a string parsed by parseInt, so anything non-numeric becomes
            // status 0.
            PlayerConfig player = new PlayerConfig(parseInt(playerStatus), safe(playerProps));
            TapTapOnlineBattle.joinRoom(requested, player, new JoinRoomListener() {
                @Override
                public void onSuccess(RoomInfo room) {
                    // trackRoom records the id and snapshot. The next line also stores the
                    // snapshot when room is null, writing "{}" while the tracked id is cleared.
                    trackRoom(room);
                    String json = roomToJson(room).toString();
                    lastRoomJson = json;
                    emitOnUiThread("battle_room_joined", true, json);
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    // 服务器明确“不在房间”：本地房间缓存已过期，清掉
                    String msg = error == null ? "" : safe(error.getMsg());
                    // Matches the server message text in English or Chinese. Any other failure
                    // keeps the cached room.
                    if (msg.contains("not in room") || msg.contains("不在房间")) {
                        forgetRoom();
                    }
                    emitOnUiThread("battle_room_joined", false, errorJson(error));
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "battle join failed", t);
            emitOnUiThread("battle_room_joined", false, errorJson(-5, safe(t.getMessage())));
        }
    }

    @UsedByGodot
    public void battleLeaveRoom() {
        try {
            TapTapOnlineBattle.leaveRoom(new LeaveRoomListener() {
                @Override
                public void onSuccess() {
                    forgetRoom();  // 主动离开：缓存失效
                    // A successful leave sends two signals: battle_action_ok "leave", then
                    // battle_room_left.
                    emitOnUiThread("battle_action_ok", "leave");
                    emitOnUiThread("battle_room_left", true, "ok");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    // 失败时同样清掉本地房间缓存
                    forgetRoom();
                    emitOnUiThread("battle_room_left", false, errorJson(error));
                }
            });
        } catch (Throwable t) {
            // On a synchronous exception the room cache is kept, unlike both callback paths.
            emitOnUiThread("battle_room_left", false, errorJson(-5, safe(t.getMessage())));
        }
    }

    /** mode 为 1 时 receiverIds 为逗号分隔的接收者 ID。 */
    @UsedByGodot
    public void battleSendMessage(String msg, int mode, String receiverIds) {
        // Only mode 1 uses the receiver list. Example: "a, b,,c" becomes [a, b, c]. Any other mode
        // sends an empty list, even when IDs are given.
        try {
            List<String> receivers = new ArrayList<>();
            if (mode == 1 && receiverIds != null && !receiverIds.isEmpty()) {
                for (String id : receiverIds.split(",")) {
                    if (!id.trim().isEmpty()) receivers.add(id.trim());
                }
            }
            TapTapOnlineBattle.sendCustomMessage(safe(msg), mode, receivers, new SendCustomMessageListener() {
                @Override
                public void onSuccess() {
                    emitOnUiThread("battle_action_ok", "message");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_action_failed", "message",
                            error == null ? -1 : error.getCode(),
                            error == null ? "消息发送失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            emitOnUiThread("battle_action_failed", "message", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleUpdatePlayerStatus(int status) {
        try {
            // The status int is passed through unchanged and reported with the tag "status".
            TapTapOnlineBattle.updatePlayerCustomStatus(status, new UpdatePlayerCustomStatusListener() {
                @Override
                public void onSuccess() {
                    emitOnUiThread("battle_action_ok", "status");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_action_failed", "status",
                            error == null ? -1 : error.getCode(),
                            error == null ? "状态同步失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            emitOnUiThread("battle_action_failed", "status", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleUpdatePlayerProps(String props) {
        try {
            // A null props string is sent as "".
            TapTapOnlineBattle.updatePlayerCustomProperties(safe(props), new UpdatePlayerCustomPropertiesListener() {
                @Override
                public void onSuccess() {
                    emitOnUiThread("battle_action_ok", "props");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_action_failed", "props",
                            error == null ? -1 : error.getCode(),
                            error == null ? "属性同步失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            emitOnUiThread("battle_action_failed", "props", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleUpdateRoomProps(String roomName, String props) {
        try {
            // After a successful update the room is re-read, so listeners get a fresh
            // battle_room_updated. That only happens when a room is tracked.
            TapTapOnlineBattle.updateRoomProperties(safe(roomName), safe(props), new UpdateRoomPropertiesListener() {
                @Override
                public void onSuccess() {
                    emitOnUiThread("battle_action_ok", "room_props");
                    fetchRoomInfo();
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_action_failed", "room_props",
                            error == null ? -1 : error.getCode(),
                            error == null ? "房间信息更新失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            emitOnUiThread("battle_action_failed", "room_props", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleKickPlayer(String playerId) {
        try {
            // Reports with the tag "kick"; the kicked player's own event arrives separately as
            // battle_player_kicked through battleCallback.
            TapTapOnlineBattle.kickRoomPlayer(safe(playerId), new KickRoomPlayerListener() {
                @Override
                public void onSuccess() {
                    emitOnUiThread("battle_action_ok", "kick");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_action_failed", "kick",
                            error == null ? -1 : error.getCode(),
                            error == null ? "踢人失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            emitOnUiThread("battle_action_failed", "kick", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleStartFrameSync() {
        try {
            // battle_action_ok only confirms the request. The sync details arrive through
            // onFrameSyncStarted as battle_frame_sync_started.
            TapTapOnlineBattle.startFrameSync(new StartFrameSyncListener() {
                @Override
                public void onSuccess() {
                    emitOnUiThread("battle_action_ok", "start_frame");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_action_failed", "start_frame",
                            error == null ? -1 : error.getCode(),
                            error == null ? "开始帧同步失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            emitOnUiThread("battle_action_failed", "start_frame", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleStopFrameSync() {
        try {
            // The stop details come separately through onFrameSyncStopped.
            TapTapOnlineBattle.stopFrameSync(new StopFrameSyncListener() {
                @Override
                public void onSuccess() {
                    emitOnUiThread("battle_action_ok", "stop_frame");
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    emitOnUiThread("battle_action_failed", "stop_frame",
                            error == null ? -1 : error.getCode(),
                            error == null ? "停止帧同步失败" : safe(error.getMsg()));
                }
            });
        } catch (Throwable t) {
            emitOnUiThread("battle_action_failed", "stop_frame", -5, safe(t.getMessage()));
        }
    }

    @UsedByGodot
    public void battleSendFrameInput(String data) {
        try {
            // Neither result of a frame input produces a signal. Only a synchronous throw is
            // logged, so GDScript gets no per-input feedback.
            TapTapOnlineBattle.sendFrameInput(safe(data), new SendFrameInputListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(ErrorResponse error) {
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "battle send frame input failed", t);
        }
    }

    // ---------------- 多人联机 JSON 工具 ----------------

    private JSONObject playerToJson(PlayerInfo player) {
        // Fixed keys id, status, custom_status and props. put writes null values as "", so all
        // keys are always present.
        JSONObject o = new JSONObject();
        if (player == null) return o;
        put(o, "id", player.getId());
        put(o, "status", player.getStatus());
        put(o, "custom_status", player.getCustomStatus());
        put(o, "props", player.getCustomProperties());
        return o;
    }

    /**
     * A null room gives "{}". Otherwise there are fixed keys plus a players array built with
     * playerToJson, in the order the SDK returns them.
     */
    private JSONObject roomToJson(RoomInfo room) {
        JSONObject o = new JSONObject();
        if (room == null) return o;
        put(o, "id", room.getId()); put(o, "name", room.getName());
        put(o, "type", room.getType()); put(o, "owner_id", room.getOwnerId());
        put(o, "status", room.getStatus()); put(o, "props", room.getCustomProperties());
        put(o, "max_players", room.getMaxPlayerCount()); put(o, "create_time", room.getCreateTime());
        JSONArray players = new JSONArray();
        if (room.getPlayers() != null) for (PlayerInfo p : room.getPlayers()) players.put(playerToJson(p));
        put(o, "players", players);
        return o;
    }

    /**
     * Null, blank or malformed input gives an empty object instead of an exception.
     */
    private static JSONObject parseJson(String s) {
        if (s == null || s.trim().isEmpty()) return new JSONObject();
        try { return new JSONObject(s); } catch (JSONException e) { return new JSONObject(); }
    }

    /**
     * A null error becomes code -1 with a default message.
     */
    private static String errorJson(ErrorResponse e) {
        if (e == null) return errorJson(-1, "未知错误");
        return errorJson(e.getCode(), safe(e.getMsg()));
    }

    /**
     * Every failure payload has the shape {"code": n, "message": text}.
     */
    private static String errorJson(int code, String message) {
        JSONObject o = new JSONObject();
        put(o, "code", code); put(o, "message", message);
        return o.toString();
    }

    /**
     * A null value is written as "", so each key exists. Exceptions from JSONObject.put are
     * dropped, so one bad value does not stop the payload from being built.
     */
    private static void put(JSONObject o, String key, Object value) {
        try { o.put(key, value == null ? "" : value); } catch (Throwable ignored) {}
    }

    /**
     * The input is trimmed first, so " 3 " gives 3. A null, empty or non-numeric string gives 0
     * instead of an exception.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return 0; }
    }

    // ---------------- 生命周期 ----------------

    @Override
    public void onMainDestroy() {
        // Each release step has its own try, so one failing step does not skip the rest.
        try {
            TapTapSdk.removeInitCallback(initCallback);
        } catch (Throwable ignored) {
        }
        try {
            TapTapCompliance.unregisterComplianceCallback(complianceCallback);
        } catch (Throwable ignored) {
        }
        try {
            TapTapCloudSave.unregisterCloudSaveCallback(cloudSaveCallback);
        } catch (Throwable ignored) {
        }
        try {
            TapTapCompliance.exit();
        } catch (Throwable ignored) {
        }
        try {
            // Unregisters only if registration succeeded.
            if (battleRegistered) {
                TapTapOnlineBattle.unRegisterOnlineBattleCallback(battleCallback);
            }
        } catch (Throwable ignored) {
        }
        // Resets the registration, init and cloud flags. Battle connection, player id and room
        // fields keep their values.
        battleRegistered = false;
        initialized = false;
        initPending = false;
        cloudBusy = false;
        // The superclass destroy runs last, after all SDK callbacks are released.
        super.onMainDestroy();
    }
}
