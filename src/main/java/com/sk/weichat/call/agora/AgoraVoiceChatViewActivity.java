/*
 * Runs one Agora voice call screen for either the caller or the callee, which it tells apart by
 * comparing the logged-in user with the "fromuserid" extra. On start it reads the intent extras,
 * marks the call as active in CallState, arms a 30 s timeout and registers for EventBus call
 * events. The caller's request message is resent every 3 s by waitTimer until an answer arrives or
 * a retry limit is hit. Answering, receiving credentials or getting the audio permission creates
 * the RtcEngine and joins the channel named after the caller. Agora callbacks are moved onto the
 * UI thread. onDestroy undoes the timers, the ringtone, the engine and CallState.
 */
package com.sk.weichat.call.agora;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sk.weichat.AppLog;
import com.sk.weichat.bean.Friend;
import com.sk.weichat.bean.event.EventNotifyByTag;
import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.broadcast.BroadcastHelper;
import com.sk.weichat.call.CallAnsweredEvent;
import com.sk.weichat.call.CallHangupEvent;
import com.sk.weichat.call.CallMessageEvent;
import com.sk.weichat.call.CallState;
import com.sk.weichat.call.CallStatusEvent;
import com.sk.weichat.call.CredentialsEvent;
import com.sk.weichat.call.JitsiFloatService;
import com.sk.weichat.db.dao.ChatMessageDao;
import com.sk.weichat.db.dao.FriendDao;
import com.sk.weichat.helper.AvatarHelper;
import com.sk.weichat.helper.ImmersiveHelper;
import com.sk.weichat.ui.base.BaseActivity;
import com.sk.weichat.util.ActivityStyleHelper;
import com.sk.weichat.util.AppInstallChecker;
import com.sk.weichat.util.NetworkUtil;
import com.sk.weichat.util.TimeUtil;
import com.sk.weichat.util.ToastHelper;
import com.sk.weichat.view.SelectionFrame;
import com.sk.weichat.view.TipDialog;
import com.sk.weichat.xmpp.XmppManager;
import com.weapp.faceline.R;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AgoraVoiceChatViewActivity extends BaseActivity {

    /**
     * Status line; it shows role prompts, debug text from the extras and SDK callbacks, the mm:ss
     * elapsed time and the remote-mute notice.
     */
    private TextView tipsView;

    private static final String activityTag = AgoraVoiceChatViewActivity.class.getSimpleName();

    /**
     * Has no hour field, so only minutes and seconds of the elapsed span are shown.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    /**
     * Read from the "Audio_Or_Video_Or_Meet" extra, default 0; it decides whether requests are
     * retried, the retry limit and which message type is sent.
     */
    private int callType;
    private MediaPlayer ringPlayer;
    private AssetFileDescriptor dialToneFd;
    /**
     * Number of resends made since the last reset; compared against the limit in
     * waitTimer.onFinish and set back to 0 when the callee's type 123 message arrives.
     */
    private int offlineWaitCount;
    /**
     * True after sendCallRequest has run at least once since the last reset by
     * onCallAnsweredEvent.
     */
    private boolean callRequested;
    /**
     * Set when the activity object is built, not when the channel is joined, so both the displayed
     * time and the cancel cost count from screen creation.
     */
    private long callStartTime = System.currentTimeMillis();
    private long callEndTime;
    private boolean hangUpPending;

    /**
     * Static so the formatted value outlives this instance; it is rewritten every second while
     * elapsedTimer runs.
     */
    public static String elapsedTime;
    /**
     * Counts down 5 hours (18 000 000 ms) in 1 s ticks and is started only by
     * onJoinChannelSuccess; the remaining-time argument is ignored.
     */
    CountDownTimer elapsedTimer = new CountDownTimer(5 * 60 * 60 * 1000, 1000L) {

        @Override
        public void onTick(long l) {
            // Treats the elapsed milliseconds as a date and formats it, e.g. 75 000 ms since
            // callStartTime gives "01:15".
            Date date = new Date(new Date().getTime() - callStartTime);
            elapsedTime = timeFormat.format(date);
            //真正刷新界面，请回到主线程刷新
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tipsView.setText("" + AgoraVoiceChatViewActivity.elapsedTime);
                }
            });
            // Tells the floating-window service to redraw on every tick, whether or not it is
            // showing.
            sendBroadcast(new Intent(JitsiFloatService.REFRESH));
        }

        // Reached only if the countdown runs the full 5 hours; the status text is then cleared.
        @Override
        public void onFinish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tipsView.setText("");
                }
            });
        }
    };

    /**
     * Single 3 s countdown with no tick work; each sendCallRequest starts it again, so onFinish
     * runs about 3 s after every request.
     */
    CountDownTimer waitTimer = new CountDownTimer(3_000L, 1_000L) {
        @Override
        public void onFinish() {
            // The countdown can end after finish() was called; this stops a dialog or resend on a
            // closing screen.
            if (isFinishing()) {
                return;
            }
            // Without network no request is sent and the retry chain stops; the dialog's action
            // closes the screen.
            if (!NetworkUtil.isNetworkAvailable(AgoraVoiceChatViewActivity.this)) {
                TipDialog tipDialog = new TipDialog(AgoraVoiceChatViewActivity.this);
                tipDialog.setMessage(getString(R.string.check_network), this::finishCall);
                tipDialog.show();
            } else {
                // Other call types never resend, so for them the chain ends after the first
                // request.
                if (callType == 1 || callType == 2 || callType == 5 || callType == 6) {
                    // 对方一直没有回应时只重试有限次数
                    if (callRequested) {
                        // Limit on resends after the first request: with callType 1, resends
                        // happen at 3, 6 … 30 s, and the 11th expiry (about 33 s) sees count 10
                        // and ends the call; callType 5 or 6 ends at the 5th expiry (about 15 s).
                        int maxWaitCount = callType == 5 || callType == 6 ? 4 : 10;
                        if (offlineWaitCount == maxWaitCount) {
                            // Once the callee's type 123 message has cleared this flag, reaching
                            // the limit quietly stops further resends instead of ending the call.
                            if (!autoEndEnabled) {
                                return;
                            }
                            if (!isDestroyed()) {
                                callEndTime = System.currentTimeMillis();
                                // The cast to int happens before the division; the cost passed on
                                // is in whole seconds.
                                postCanceledCallEvent((int) (callEndTime - callStartTime) / 1000);
                                Toast.makeText(AgoraVoiceChatViewActivity.this, getString(R.string.tip_opposite_offline_auto__end_call),
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            offlineWaitCount++;
                            sendCallRequest();
                        }
                    } else {
                        // Reached only after onCallAnsweredEvent reset callRequested; this
                        // restarts the request chain with the count at 0.
                        sendCallRequest();
                    }
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        // Used as the TipDialog action, so the outer activity is closed rather than the timer.
        private void finishCall() {
            AgoraVoiceChatViewActivity.this.finish();
        }
    };
    /**
     * Cleared for good by onCallAnsweredEvent; nothing sets it back to true.
     */
    private boolean autoEndEnabled = true;
    private String callerId;
    private String calleeId;
    private String callName;
    private String meetUrl;
    private String loginUserId;
    private String loginUserName;

    /**
     * Ties the permission request in onCreate to its result in onRequestPermissionsResult.
     */
    private static final int RECORD_AUDIO_REQUEST_CODE = 22;

    private RtcEngine rtcEngine = null;
    /**
     * Empty until set by the "agoraAppID" extra or by onCredentialsEvent; RtcEngine.create
     * receives whatever value it holds.
     */
    private String agoraAppID = "";
    private String agoraAccessToken = null;

    // receive call timeout
    Timer timeoutTimer = new Timer();
    /**
     * Fires 30 s after onCreate unless stopRingtone has already cancelled timeoutTimer; it runs on
     * a Timer thread, so the work is posted to the UI thread.
     */
    TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // stopRingtone also cancels this Timer, so the 30 s period never repeats after
                    // the first run.
                    stopRingtone();
                    sendHangupMessage();
                    CallState.reset();
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are applied before super.onCreate, ahead of any view being built.
        ImmersiveHelper.apply(getWindow());
        super.onCreate(savedInstanceState);
        logTag = "AgoraVoice";
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // 解锁
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // 显示
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // 点亮
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // 保持
        );
        setContentView(R.layout.activity_voice_chat_view);

        // Must be found before parseIntentExtras, which writes to it.
        tipsView = findViewById(R.id.quick_tips_when_use_agora_sdk);

        // 1、parse bundle and init
        parseIntentExtras();

        // First run after 30 s, then every 30 s; in practice it runs once, because its task
        // cancels the timer.
        timeoutTimer.schedule(timeoutTask, 30 * 1000, 30 * 1000);
        EventBus.getDefault().register(this);

        setSwipeBackEnabled(false);
        // The dial tone plays only if the permission is already held; otherwise the request is
        // sent and its answer, in onRequestPermissionsResult, joins the channel on grant or closes
        // the screen.
        if (checkAndRequestPermission(android.Manifest.permission.RECORD_AUDIO, RECORD_AUDIO_REQUEST_CODE)) {
            playDialTone();
        }
        // 初始化页面 UI
        updateCallUi(false);
        // 显示头像和名称
        ImageView head = findViewById(R.id.ivAvatar);
        TextView name = findViewById(R.id.tvName);
        // The avatar and name come from the local friend record for calleeId under the current
        // user.
        Friend friend = FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), calleeId);
        AvatarHelper.getInstance().display(friend.getNickName(), friend.getUserId(), head, true);
        name.setText(friend.getNickName());
    }

    @Override
    public void onReadyToCall() {
        super.onReadyToCall();
        // 呼叫对方
        sendCallRequest();
    }

    /**
     * Shows exactly one of the three panels; it needs loginUserId and callerId, so it may only run
     * after parseIntentExtras.
     */
    private void updateCallUi(boolean inCall) {
        if (inCall) {
            findViewById(R.id.connecting).setVisibility(View.INVISIBLE);
            findViewById(R.id.incoming).setVisibility(View.INVISIBLE);
            findViewById(R.id.speaking).setVisibility(View.VISIBLE);
            tipsView.setText("");
        } else if (loginUserId.equals(callerId)) {
            findViewById(R.id.connecting).setVisibility(View.VISIBLE);
            findViewById(R.id.incoming).setVisibility(View.INVISIBLE);
            findViewById(R.id.speaking).setVisibility(View.INVISIBLE);
            tipsView.setText("正在等待对方接受邀请");
        } else {
            findViewById(R.id.connecting).setVisibility(View.INVISIBLE);
            findViewById(R.id.incoming).setVisibility(View.VISIBLE);
            findViewById(R.id.speaking).setVisibility(View.INVISIBLE);
            tipsView.setText("邀请你语音通话");
        }
    }

    /**
     * App ID and token are overwritten only when present, so missing extras keep the field
     * defaults.
     */
    private void parseIntentExtras() {
        if (getIntent().hasExtra("agoraAppID")) {
            agoraAppID = getIntent().getStringExtra("agoraAppID");
        }
        if (getIntent().hasExtra("agoraAccessToken")) {
            agoraAccessToken = getIntent().getStringExtra("agoraAccessToken");
        }

        loginUserId = coreManager.getSelf().getUserId();
        loginUserName = coreManager.getSelf().getNickName();
        callerId = getIntent().getStringExtra("fromuserid");
        calleeId = getIntent().getStringExtra("touserid");
        callName = getIntent().getStringExtra("name");
        meetUrl = getIntent().getStringExtra("meetUrl");
        callType = getIntent().getIntExtra("Audio_Or_Video_Or_Meet", 0);

        String text =
                "mLoginUserId:" + loginUserId
                        + "\nmLoginUserName:" + loginUserName
                        + "\ncall_fromUser:" + callerId
                        + "\ncall_toUser:" + calleeId
                        + "\ncall_Name:" + callName
                        + "\nmCallType:" + callType
                        + "\nmeetUrl:" + meetUrl;

        Log.d(logTag, text);

        tipsView.setText(text);
        // Marks a call as active with calleeId as the peer; onDestroy and the hang-up paths call
        // CallState.reset().
        CallState.inCall = true;
        CallState.peerId = calleeId;
    }

    /**
     * Safe to call repeatedly: each part checks for null and nulls its field afterwards, and the
     * 30 s timeout is disarmed as a side effect.
     */
    private void stopRingtone() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // isPlaying or stop can throw when the player is in a bad state; the error is logged and
        // release still runs.
        try {
            if (ringPlayer != null && ringPlayer.isPlaying()) {
                ringPlayer.stop();
            }
        } catch (Exception e) {
            AppLog.error("停止铃声出异常，", e);
        }
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * Plays the bundled dial.mp3 from assets; an IOException is only logged, so the call goes on
     * without a tone.
     */
    private void playDialTone() {
        try {
            dialToneFd = getAssets().openFd("dial.mp3");
            ringPlayer = new MediaPlayer();
            ringPlayer.reset();
            ringPlayer.setDataSource(dialToneFd.getFileDescriptor(),
                    dialToneFd.getStartOffset(), dialToneFd.getLength());
            // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
            dialToneFd.close();
            ringPlayer.prepare();
            ringPlayer.start();
            //循环播放
            ringPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // After the first completion the tone is restarted and looping is turned on,
                    // so it repeats until stopRingtone.
                    ringPlayer.start();
                    ringPlayer.setLooping(true);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*Agora*/

    private void joinAgoraChannel() {
        // The engine must exist before joining, so create and join always run in this order.
        Log.d(logTag, "initAgoraEngineAndJoinChannel -- mAgoraAppID: " + agoraAppID
                + "mAgoraAccessToken set:" + !TextUtils.isEmpty(agoraAccessToken));

        // 1、Creates an RtcEngine instance
        initAgoraEngine();
        // 2、Joins the channel
        joinChannel();
    }


    // 检测和请求权限
    public boolean checkAndRequestPermission(String permission, int requestCode) {
        // Returns true only when the permission is already granted; false means a request is now
        // pending and the answer arrives asynchronously.
        Log.i(activityTag, "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }

        return true;
    }

    /**
     * Grant for the audio request joins the channel; denial or an empty result array closes the
     * screen. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(activityTag, "onRequestPermissionsResult " + (grantResults.length > 0 ? grantResults[0] : -1) + " " + requestCode);
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                joinAgoraChannel();
            } else {
                showToast("No permission for " + android.Manifest.permission.RECORD_AUDIO);
                finish();
            }
        }
    }

    /**
     * Can be called from any thread; it uses the application context so the toast survives the
     * activity.
     */
    public final void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen while the float is shown closes the float.
        if (CallState.floating) {  // 通话中打开小窗口
            sendBroadcast(new Intent(JitsiFloatService.CLOSE));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        waitTimer.cancel();
        stopRingtone();
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        // The channel is left before the static RtcEngine.destroy, and rtcEngine is then nulled.
        this.leaveAgoraChannel();
        RtcEngine.destroy();
        rtcEngine = null;
        CallState.reset();
        Log.d(logTag, "onDestroy()");
    }


    /**
     * Toggles the view's selected state; selected means the local microphone stream is muted.
     */
    public void onLocalAudioMuteClicked(View view) {
        ImageView v = (ImageView) view;
        if (v.isSelected()) {
            v.setSelected(false);
        } else {
            v.setSelected(true);
        }
        rtcEngine.muteLocalAudioStream(view.isSelected());
    }

    /**
     * Selected means speakerphone on; needs rtcEngine, which exists only after joinAgoraChannel.
     */
    public void onSwitchSpeakerphoneClicked(View view) {
        ImageView v = (ImageView) view;
        if (v.isSelected()) {
            v.setSelected(false);
        } else {
            v.setSelected(true);
        }
        rtcEngine.setEnableSpeakerphone(view.isSelected());
    }

    // 屏蔽返回键
    @Override
    public void onBackPressed() {
    }

    /**
     * Click handler for the call controls; the three hang-up ids share one path.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.switch_micro:
                onLocalAudioMuteClicked(view);
                break;
            case R.id.switch_speaker:
                onSwitchSpeakerphoneClicked(view);
                break;
            // Stops the ring and the timeout; the answer message is sent only for call types 1, 2
            // and 5, and the channel is joined only while logged in.
            case R.id.answer_incoming:
                stopRingtone();
                if (coreManager.isLogin()) {
                    if (callType == 1 || callType == 2 || callType == 5) {
                        sendAnswerMessage();
                    }
                    joinAgoraChannel();
                }
                break;
            // Hang-up ends the screen in all cases; the hang-up message is sent only when logged
            // in and for call types 1, 2 and 5.
            case R.id.hangup:
            case R.id.hangup_connecting:
            case R.id.hangup_incoming:
                stopRingtone();
                if (coreManager.isLogin()) {
                    if (callType == 1 || callType == 2 || callType == 5) {
                        sendHangupMessage();
                    }
                }
                CallState.reset();
                finish();
                break;
            case R.id.open_floating:
                openFloatingWindow();
                break;
        }
    }

    /**
     * Picks the message type from callType: 1→102, 2→112, 5→132; any other callType leaves the
     * type unset.
     */
    private void sendAnswerMessage() {
        ChatMessage chatMessage = new ChatMessage();
        if (callType == 1) {
            chatMessage.setType(102);
        } else if (callType == 2) {
            chatMessage.setType(112);
        } else if (callType == 5) {
            chatMessage.setType(132);
        }
        chatMessage.setContent("0");
        chatMessage.setFromUserId(loginUserId);
        chatMessage.setToUserId(calleeId);
        // A random UUID with the dashes removed gives a 32-character hex packet id.
        chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        chatMessage.setFromUserName(loginUserName);
        chatMessage.setTimeSend(TimeUtil.now());
        coreManager.addMessage(calleeId, chatMessage);
    }

    /**
     * Used for the timeout and the hang-up buttons; it informs the peer and then broadcasts that
     * the call ended.
     */
    private void sendHangupMessage() {
        ChatMessage hangupMessage = new ChatMessage();
        hangupMessage.setType(103);
        hangupMessage.setMySend(true);
        hangupMessage.setFromUserId(loginUserId);
        hangupMessage.setFromUserName(loginUserName);
        hangupMessage.setToUserId(calleeId);
        hangupMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        hangupMessage.setTimeSend(TimeUtil.now());

        // The XMPP send happens only if the local save succeeds; adding to coreManager and the
        // broadcast run either way.
        if (ChatMessageDao.getInstance().saveMessage(loginUserId, calleeId, hangupMessage)) {
            XmppManager.getInstance().sendMessage(loginUserId, calleeId, hangupMessage, false);
        }
        coreManager.addMessage(calleeId, hangupMessage);
        BroadcastHelper.notifyCallEnded(this);
    }

    // Rtc Engine 回调及设置

    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        // Occurs when a user leaves the channel.
        @Override
        public void onUserOffline(int uid, int reason) {
            // Each callback logs and then posts its view work with runOnUiThread, since the views
            // are touched only on the UI thread.
            Log.d(logTag, "onUserOffline : " + uid + ",reason" + reason + ",");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleUserOffline(uid, reason);
                }
            });
        }

        // Occurs when the local user joins a specified channel.
        @Override
        public void onJoinChannelSuccess(final String channel, int uid, int elapsed) {
            Log.d(logTag, "onJoinChannelSuccess : " + channel + "," + uid + "," + elapsed);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tipsView.setText(tipsView.getText() + "\nonJoinChannelSuccess:" + channel);
                    // The timer starts once the local join succeeds, not when the peer joins.
                    elapsedTimer.start();
                }
            });
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleRemoteAudioState(uid, muted);
                }
            });
        }

        // Occurs when a remote user joins the channel.
        @Override
        public void onUserJoined(int uid, int elapsed) {
            Log.d(logTag, "onUserJoined : " + uid + "," + elapsed + ",");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A remote user in the channel ends ringing and switches to the speaking
                    // panel.
                    stopRingtone();
                    tipsView.setText(tipsView.getText() + "\nonUserJoined:" + uid + "," + elapsed);
                    updateCallUi(true);
                }
            });
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(logTag, "onRejoinChannelSuccess : " + channel + "," + uid + ",");
        }
    };

    /**
     * Any failure in create or setup is logged and rethrown as a RuntimeException, which ends the
     * process instead of continuing without an engine.
     */
    private void initAgoraEngine() {
        try {
            rtcEngine = RtcEngine.create(getBaseContext()
                    , agoraAppID, rtcEventHandler);
            Log.d(logTag, "initializeAgoraEngine ---- mRtcEngine : " + rtcEngine);

            rtcEngine.setChannelProfile(0);

            // 取消本地静音
            rtcEngine.muteLocalAudioStream(false);
        } catch (Exception e) {
            Log.e(activityTag, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * uid and reason are ignored: any remote user leaving ends the call like a received hang-up.
     */
    private void handleUserOffline(int uid, final int reason) {
        // 对方离开频道，与收到挂断消息一样结束通话
        stopRingtone();
        sendBroadcast(new Intent(JitsiFloatService.CLOSE));
        finish();
    }

    /**
     * Shows the muted notice or clears the line; uid is not checked.
     */
    private void handleRemoteAudioState(final int uid, boolean muted) {
        tipsView.setText(muted ? getString(R.string.av_muted) : "");
    }

    /**
     * The caller's id is the channel name so both sides meet in one channel; the uid comes from
     * Integer.parseInt(loginUserId), which throws NumberFormatException for a non-numeric id.
     */
    private void joinChannel() {
        if (rtcEngine == null) {
            Log.e(logTag, "mRtcEngine is NULL");
            ToastHelper.show(this, "");
        }

        // 以发起方的用户ID作为频道名，以自己的用户ID作为uid
        int code = rtcEngine.joinChannel(agoraAccessToken, callerId, "Extra Optional Data", Integer.parseInt(loginUserId));

        Log.d(logTag, "joinChannel--\u623f\u95f4ID\uff1a" + callerId + "code:" + code);
    }

    /**
     * Does nothing when the engine was never created, e.g. the screen closed before answer or
     * credentials arrived.
     */
    private void leaveAgoraChannel() {
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();   //退出频道
        }
    }

    private void openFloatingWindow() {
        if (AppInstallChecker.canDrawOverlays(this)) {
            // The activity goes to the background while the float service takes over display, with
            // "isAgora" set to true.
            moveTaskToBack(true);
            Intent intent = new Intent(getApplicationContext(), JitsiFloatService.class);
            intent.putExtra("isAgora", true);
            startService(intent);
        } else {
            SelectionFrame mSF = new SelectionFrame(this);
            // Without overlay permission the user is offered the settings screen; both choices
            // re-apply the system UI flags.
            mSF.setContent(null, getString(R.string.av_no_float), new SelectionFrame.OnSelectionListener() {
                @Override
                public void onCancel() {
                    hideSystemBars();
                }

                @Override
                public void onConfirm() {
                    ActivityStyleHelper.openOverlaySettings(AgoraVoiceChatViewActivity.this, 1);
                    hideSystemBars();
                }
            });
            mSF.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onInterruptCallEvent(EventNotifyByTag event) {
        // Only the "Interrupt_Call" tag ends the call; other tags are ignored.
        if (event.tag.equals("Interrupt_Call")) {
            sendBroadcast(new Intent(JitsiFloatService.CLOSE));
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallStatusEvent(CallStatusEvent event) {
        event.message.getType();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallAnsweredEvent(CallAnsweredEvent event) {
        ChatMessage msg = event.message;
        // Only a type 123 message from calleeId counts: it stops auto-ending and resets the retry
        // state, so waitTimer sends a new request next and then stops at the limit without ending
        // the call.
        if (msg.getType() == 123 && msg.getFromUserId().equals(calleeId)) {
            autoEndEnabled = false;
            offlineWaitCount = 0;
            callRequested = false;
        }
    }

    // 收到 credential(凭证)或者认为是Token
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCredentialsEvent(CredentialsEvent event) {
        // The ring stops on any credentials event, even when the code is not 200 and no join
        // follows.
        stopRingtone();
        if (event.code == 200) {
            String content = event.message.getContent();
            // Content is "appId|token"; it must contain a '|' so strings[1] exists, and both parts
            // must be non-empty for the join to happen.
            String[] strings = content.split("\\|");

            if (!TextUtils.isEmpty(strings[0]) && !TextUtils.isEmpty(strings[1])) {
                agoraAppID = strings[0];
                agoraAccessToken = strings[1];
                joinAgoraChannel();
            }
        }
    }

    // 收到挂断消息
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallHangupEvent(CallHangupEvent event) {
        ChatMessage msg = event.message;
        // Only hang-ups from this call's caller or callee are acted on.
        if (msg.getFromUserId().equals(callerId) || msg.getFromUserId().equals(calleeId)) {
            // On API 21 the screen is not closed; a dialog is shown and hangUpPending is set
            // instead.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                hangUpPending = true;
                TipDialog tipDialog = new TipDialog(this);
                tipDialog.setMessage(getString(R.string.av_hand_hang), () -> hideSystemBars());
                tipDialog.show();
            } else {
                stopRingtone();
                sendBroadcast(new Intent(JitsiFloatService.CLOSE));
                finish();
            }
        }
    }

    /**
     * Posts a cancelled-call record for callType 1, 2 or 5 with the cost in seconds; other call
     * types post nothing.
     */
    private void postCanceledCallEvent(int callCostTime) {
        if (callType == 1) {
            EventBus.getDefault().post(new CallMessageEvent(104, calleeId, getString(R.string.sip_canceled) + getString(R.string.voice_chat), callCostTime, null));
        } else if (callType == 2) {
            EventBus.getDefault().post(new CallMessageEvent(114, calleeId, getString(R.string.sip_canceled) + getString(R.string.voice_chat), callCostTime, null));
        } else if (callType == 5) {
            EventBus.getDefault().post(new CallMessageEvent(134, calleeId, getString(R.string.sip_canceled) + getString(R.string.name_talk), callCostTime, null));
        }
    }

    /**
     * Each call sets callRequested, sends a new type 123 message with a fresh packet id and
     * restarts the 3 s check.
     */
    public void sendCallRequest() {
        callRequested = true;

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(123);
        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setToUserId(calleeId);
        chatMessage.setTimeSend(TimeUtil.now());
        chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        coreManager.addMessage(calleeId, chatMessage);

        waitTimer.start();  // 3秒后检查并重发
    }

    /**
     * Applies system UI visibility flags to the decor view after the dialogs close.
     */
    private void hideSystemBars() {
        View decorView = getWindow().getDecorView();
        int uiOptions = 8;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
