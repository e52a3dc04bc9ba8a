/*
 * Bridges a uni-app JS front end to on-device iFlytek AIKit speech synthesis and plays the result
 * as it arrives. `init` copies bundled assets into a work directory, starts the SDK with keys
 * passed in from JS, and registers two listeners. `startTTS` opens a synthesis session and writes
 * the text to it. The result listener sends each audio chunk to a dedicated looper thread that
 * feeds a streaming `AudioTrack`, and also appends the chunk to a PCM file. Playback state is
 * driven by four message codes handled on that thread, and status goes back to JS through the
 * callback kept by `startTTS`.
 */
package com.jalreza.qingqiaolibrary;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.aikit.core.AeeEvent;
import com.iflytek.aikit.core.AiHandle;
import com.iflytek.aikit.core.AiHelper;
import com.iflytek.aikit.core.AiInput;
import com.iflytek.aikit.core.AiListener;
import com.iflytek.aikit.core.AiRequest;
import com.iflytek.aikit.core.AiResponse;
import com.iflytek.aikit.core.AiText;
import com.iflytek.aikit.core.BaseLibrary;
import com.iflytek.aikit.core.CoreListener;
import com.iflytek.aikit.core.ErrType;
import com.iflytek.aikit.core.LogLvl;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class IflytekTTSModule extends UniModule {
    private static final String TAG = "IflytekTTSModule";
    /**
     * Ability id shared by `start`, `registerListener` and `engineUnInit`, so all three refer to
     * the same engine.
     */
    private static final String ABILITYID = "e2e44feff";

    /**
     * Assigned in `init` before `copyAssetsToWorkDir` runs, which reads it.
     */
    private String workDir;

    // ================= AudioTrack 状态定义 =================
    private static final int AUDIOPLAYER_INIT = 0;
    private static final int AUDIOPLAYER_START = 1;
    private static final int AUDIOPLAYER_WRITE = 2;
    /**
     * `END` is queued both by `stopTTSInternal` and by the synthesis end event, so its handler
     * must tolerate arriving twice.
     */
    private static final int AUDIOPLAYER_END = 3;

    /**
     * Audio is played as 16 kHz mono 16-bit PCM, so one second of audio is 16000 × 2 = 32000
     * bytes; the saved .pcm file holds these raw samples with no header.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    // ================= AudioTrack 专用成员 =================
    private AudioTrack audioTrack;
    private Thread mAudioPlayThread;
    /**
     * Assigned on the player thread itself, so it is null for a moment after the constructor
     * returns; `stopTTSInternal` checks for null for that reason.
     */
    private Handler mAudioPlayHandler;

    private UniJSCallback initCallback;
    private UniJSCallback ttsStatusCallback;

    /**
     * Read and written only inside the player handler; it keeps `END` from stopping or reporting a
     * track that `START` never started.
     */
    private boolean isPlaying = false;
    private boolean autoDelete = false; // 是否播放后自动删除文件
    /**
     * Shared by the JS caller thread, the SDK result callback and the player thread.
     */
    private String currentAudioPath = null; // 当前合成音频的文件路径（用于删除）

    /**
     * Each module instance owns its own player looper thread from construction.
     */
    public IflytekTTSModule() {
        startAudioPlayThread();
    }

    /**
     * 启动 AudioPlay 线程
     */
    private void startAudioPlayThread() {
        mAudioPlayThread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // Binding the handler to this thread's looper runs every `AudioTrack` call in
                // order on one thread.
                mAudioPlayHandler = new Handler(Looper.myLooper()) {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case AUDIOPLAYER_INIT:
                                int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
                                audioTrack = new AudioTrack(
                                        AudioManager.STREAM_MUSIC,
                                        SAMPLE_RATE,
                                        CHANNEL_CONFIG,
                                        AUDIO_FORMAT,
                                        bufferSize,
                                        AudioTrack.MODE_STREAM
                                );
                                // 初始化完成后开始播放
                                mAudioPlayHandler.sendEmptyMessage(AUDIOPLAYER_START);
                                break;

                            case AUDIOPLAYER_START:
                                if (audioTrack != null) {
                                    isPlaying = true;
                                    audioTrack.play();
                                    notifyTTSStatus("start");
                                }
                                break;

                            case AUDIOPLAYER_WRITE:
                                // The `Bundle` is built in `onResult` under the key "audio".
                                Bundle bundle = (Bundle) msg.obj;
                                byte[] audioData = bundle.getByteArray("audio");
                                if (audioTrack != null && audioData != null && audioData.length > 0) {
                                    // In stream mode `write` blocks until the data is queued,
                                    // which paces the handler to the playback rate.
                                    audioTrack.write(audioData, 0, audioData.length);
                                }
                                break;

                            case AUDIOPLAYER_END:
                                // Because `isPlaying` is cleared here, a second `END` is ignored,
                                // so "end" is reported once per start.
                                if (audioTrack != null && isPlaying) {
                                    audioTrack.stop();
                                    isPlaying = false;
                                    notifyTTSStatus("end");

                                    // 自动删除音频文件
                                    if (autoDelete && currentAudioPath != null) {
                                        File audioFile = new File(currentAudioPath);
                                        if (audioFile.exists()) {
                                            boolean deleted = audioFile.delete();
                                            Log.d(TAG, "Auto delete audio file: " + currentAudioPath + ", result: " + deleted);
                                        }
                                        currentAudioPath = null;
                                    }
                                }
                                break;
                        }
                    }
                };
                Looper.loop();
            }
        });
        mAudioPlayThread.start();
    }

    /**
     * 通知TTS状态回调
     */
    private void notifyTTSStatus(String status) {
        // Nothing is sent before `startTTS` has stored a callback.
        if (ttsStatusCallback != null) {
            JSONObject data = new JSONObject();
            data.put("status", status);
            // `invokeAndKeepAlive` leaves the callback usable for the later "end" or "error"
            // statuses.
            ttsStatusCallback.invokeAndKeepAlive(data);
        }
    }

    // 授权监听事件
    private CoreListener coreListener = new CoreListener() {
        @Override
        public void onAuthStateChange(ErrType type, int code) {
            Log.i(TAG, "core listener code:" + code);

            if (initCallback != null) {
                JSONObject ret = new JSONObject();

                // Only `AUTH` events are answered; the callback is then nulled, so JS gets exactly
                // one init reply and later auth events are only logged.
                if (type == ErrType.AUTH) {
                    // code == 0 表示授权成功
                    ret.put("code", code);
                    ret.put("msg", code == 0 ? "授权成功" : "授权失败");
                    initCallback.invoke(ret);
                    initCallback = null;
                }

            }
        }
    };

    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        // Kept until `coreListener` reports the auth result from the SDK thread.
        this.initCallback = callback;
        Context context = mUniSDKInstance.getContext();

        // 从前端获取 key
        String appId = options.getString("appId");
        String apiKey = options.getString("apiKey");
        String apiSecret = options.getString("apiSecret");

        workDir = context.getFilesDir().getAbsolutePath() + "/iflytek/";
        // Runs before `initEntry`, because the SDK is given `workDir` as its resource directory.
        copyAssetsToWorkDir(context);

        // 设置日志打印等级和日志文件路径
        AiHelper.getInst().setLogInfo(LogLvl.VERBOSE, 1,
                context.getFilesDir().getAbsolutePath() + "/aeeLog.txt");

        // 初始化参数
        BaseLibrary.Params params = BaseLibrary.Params.builder()
                .appId(appId)
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .workDir(workDir)
                .build();

        // 注册监听
        AiHelper.getInst().registerListener(coreListener);
        // All results and events for sessions of this ability arrive through `aiRespListener`.
        AiHelper.getInst().registerListener(ABILITYID, aiRespListener);

        // 在子线程中调用 SDK 初始化
        new Thread(() -> AiHelper.getInst().initEntry(context.getApplicationContext(), params)).start();
    }

    /**
     * Handle of the current session; null when no session is active.
     */
    private AiHandle aiHandle;

    /**
     * 开始合成并自动播放
     */
    @UniJSMethod(uiThread = false)
    public void startTTS(JSONObject options, UniJSCallback callback) {
        // Replaced on each call, so statuses from any earlier session's tail also go to the newest
        // callback.
        this.ttsStatusCallback = callback;

        // 初始化AudioTrack
        if (audioTrack == null) {
            // On the first call, `INIT` creates the track and queues `START` itself. On later
            // calls the previous session is stopped first, so its `END` is handled before the new
            // `START`.
            mAudioPlayHandler.sendEmptyMessage(AUDIOPLAYER_INIT);
        } else {
            stopTTSInternal();
            mAudioPlayHandler.sendEmptyMessage(AUDIOPLAYER_START);
        }

        // 获取参数
        String text = options.getString("text");
        String vcn = options.containsKey("vcn") ? options.getString("vcn") : "xiaoyan";
        int speed = options.containsKey("speed") ? options.getIntValue("speed") : 50;
        int volume = options.containsKey("volume") ? options.getIntValue("volume") : 50;
        int pitch = options.containsKey("pitch") ? options.getIntValue("pitch") : 50;

        // 设置文件保存路径（pcm格式）
        if (options.containsKey("savePath")) {
            String filePath = options.getString("savePath");
            currentAudioPath = filePath.startsWith("file://") ? filePath.substring(7) : filePath;
        } else {
            // 如果没有指定路径，使用默认路径
            // Every call without a savePath reuses this one cache file.
            currentAudioPath = mUniSDKInstance.getContext().getCacheDir().getAbsolutePath()
                    + "/iflytek_tts_default.pcm";
        }

        // 在保存之前，删除已存在的文件
        if (currentAudioPath != null) {
            File audioFile = new File(currentAudioPath);
            if (audioFile.exists()) {
                // `onResult` appends, so without this the new audio would be added onto the
                // previous file's contents.
                audioFile.delete();
            }
        }

        // 设置是否自动删除
        autoDelete = options.containsKey("autoDelete") ? options.getBooleanValue("autoDelete") : false;

        AiRequest.Builder paramBuilder = AiInput.builder();
        paramBuilder.param("vcn", vcn);
        paramBuilder.param("language", 1);
        paramBuilder.param("textEncoding", "UTF-8");
        paramBuilder.param("pitch", pitch);   // 音调，默认50
        paramBuilder.param("volume", volume);   // 音量，默认50
        paramBuilder.param("speed", speed);    // 语速，默认50

        // The third argument is the user context, here null; a non-zero code on the returned
        // handle means the session did not start.
        aiHandle = AiHelper.getInst().start(ABILITYID, paramBuilder.build(), null);

        if (aiHandle.getCode() != 0) {
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("msg", "start失败:" + aiHandle.getCode());
            if (callback != null) callback.invokeAndKeepAlive(error);
            aiHandle = null;
            return;
        }

        // 写入文本
        AiRequest.Builder dataBuilder = AiRequest.builder();
        dataBuilder.payload(AiText.get("text")
                .data(text)
                .valid());

        // The whole text goes in one write; audio then arrives asynchronously in `aiRespListener`.
        int errCode = AiHelper.getInst().write(dataBuilder.build(), aiHandle);
        if (errCode != 0) {
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("msg", "write失败:" + errCode);
            if (callback != null) callback.invokeAndKeepAlive(error);
            AiHelper.getInst().end(aiHandle);
            aiHandle = null;
        }
    }

    /**
     * 停止播放
     */
    @UniJSMethod(uiThread = false)
    public void stopTTS() {
        stopTTSInternal();
    }

    private void stopTTSInternal() {
        if (aiHandle != null) {
            AiHelper.getInst().end(aiHandle);
            aiHandle = null;
        }
        // 清空播放队列并停止
        if (mAudioPlayHandler != null) {
            // Pending chunks are dropped so playback stops promptly; `END` then runs after any
            // write already in progress.
            mAudioPlayHandler.removeMessages(AUDIOPLAYER_WRITE);
            mAudioPlayHandler.sendEmptyMessage(AUDIOPLAYER_END);
        }
    }

    // --- 监听结果，将音频写入 AudioTrack 播放 ---
    private AiListener aiRespListener = new AiListener() {

        @Override
        public void onResult(int handleID, List<AiResponse> outputs, Object usrContext) {
            // Empty batches carry nothing to play or save.
            if (outputs == null || outputs.isEmpty()) {
                return;
            }

            for (AiResponse response : outputs) {
                byte[] buffer = response.getValue();
                // Only entries keyed "audio" are used; any other keys are ignored.
                if ("audio".equals(response.getKey())) {
                    if (buffer != null) {
                        // 播放音频
                        Bundle data = new Bundle();
                        data.putByteArray("audio", buffer);
                        // `obtainMessage` takes a message from the handler's pool instead of
                        // allocating a new one.
                        Message msg = mAudioPlayHandler.obtainMessage();
                        msg.what = AUDIOPLAYER_WRITE;
                        msg.obj = data;
                        mAudioPlayHandler.sendMessage(msg);

                        // 将音频追加保存到文件（pcm格式）
                        if (currentAudioPath != null) {
                            // Locking on the module keeps appends from overlapping callbacks from
                            // interleaving in the file.
                            synchronized (IflytekTTSModule.this) {
                                try {
                                    File audioFile = new File(currentAudioPath);
                                    // 确保父目录存在
                                    File parentDir = audioFile.getParentFile();
                                    if (parentDir != null && !parentDir.exists()) {
                                        parentDir.mkdirs();
                                    }
                                    // Opened in append mode and closed for each chunk, so the file
                                    // grows chunk by chunk in arrival order.
                                    try (FileOutputStream fos = new FileOutputStream(audioFile, true)) {
                                        fos.write(buffer);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Save audio bytes failed", e);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onEvent(int handleID, int event, List<AiResponse> eventData, Object usrContext) {
            // 合成结束事件
            if (event == AeeEvent.AEE_EVENT_END.getValue()) {
                // Only the finished session is ended; a stopped or newer one is left alone.
                AiHandle finished = aiHandle;
                if (finished != null && finished.getId() == handleID) {
                    AiHelper.getInst().end(finished);
                    aiHandle = null;
                }
                // 通知播放结束
                mAudioPlayHandler.sendEmptyMessage(AUDIOPLAYER_END);
            }
        }

        @Override
        public void onError(int handleID, int errCode, String errorMsg, Object usrContext) {
            Log.e(TAG, "能力运行出错，错误码:" + errCode + ", 错误信息:" + errorMsg);

            // Stopping first ends the session and queues `END`, which reports "end" if playback
            // had started; the error status is sent after that.
            stopTTS();

            if (ttsStatusCallback != null) {
                JSONObject error = new JSONObject();
                error.put("status", "error");
                error.put("code", errCode);
                error.put("msg", errorMsg);
                ttsStatusCallback.invokeAndKeepAlive(error);
            }
        }
    };

    // === 复制资源到工作目录 ===
    private void copyAssetsToWorkDir(Context context) {
        File dir = new File(workDir);
        // 如果目录不存在，创建它
        if (!dir.exists()) dir.mkdirs();
        // Marker file: once present, later inits skip copying entirely, even if the bundled assets
        // change.
        File flag = new File(dir, ".copied");
        if (flag.exists()) return;
        try {
            // 读取 assets/iflytek/ 下的所有文件
            String[] files = context.getAssets().list("iflytek");
            if (files == null || files.length == 0) {
                // Returns without creating the marker, so the next init tries again.
                return;
            }
            for (String file : files) {
                String targetName = file;
                // 文件名含两个下划线时，去掉第二个下划线及之前的前缀
                int firstUnderscoreIdx = file.indexOf('_');
                int secondUnderscoreIdx = file.indexOf('_', firstUnderscoreIdx + 1);
                // 只有有效才去找
                if(firstUnderscoreIdx != -1 && secondUnderscoreIdx != -1) {
                    targetName = file.substring(secondUnderscoreIdx+1);
                }
                File outFile = new File(dir, targetName);
                try (InputStream in = context.getAssets().open("iflytek/" + file);
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                }
            }
            // The marker is written only after every file copies; an exception skips it, so
            // copying is retried next time.
            flag.createNewFile();
        } catch (Exception e) {
            Log.e(TAG, "复制资源失败", e);
        }
    }

    // 清理资源
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Ends the session and playback first, then releases the player, then unloads this
        // ability's engine, then shuts down the SDK.
        stopTTSInternal();
        if (mAudioPlayHandler != null) {
            // Runs after the queued `END`, then frees the track and ends the player thread.
            mAudioPlayHandler.post(() -> {
                if (audioTrack != null) audioTrack.release();
                audioTrack = null;
                Looper.myLooper().quitSafely();
            });
        }
        AiHelper.getInst().engineUnInit(ABILITYID);
        AiHelper.getInst().unInit();
    }

}
