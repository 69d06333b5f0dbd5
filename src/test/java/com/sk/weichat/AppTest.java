/*
 * End-to-end tests that drive the app's screens in a simulated Android runtime against an
 * in-process ImServer that serves both HTTP and XMPP. Before each test the server starts and its
 * addresses go into the preferences that CoreManager.getConfig reads, so every request and chat
 * login reaches it. Tests click views, pump the main looper until network replies land, then check
 * toasts, started intents and the server's stored users. The call tests log a user in and hold a
 * second XMPP connection as the friend, reading what the app sends from a queue and injecting
 * replies.
 */
package com.sk.weichat;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.*;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.kuxin.im.wxapi.WXEntryActivity;
import com.sk.weichat.bean.Friend;
import com.sk.weichat.bean.User;
import com.sk.weichat.bean.event.EventNotifyByTag;
import com.sk.weichat.bean.message.ChatMessage;
import com.sk.weichat.call.CredentialsEvent;
import com.sk.weichat.call.JitsiFloatService;
import com.sk.weichat.call.agora.AgoraVoiceChatViewActivity;
import com.sk.weichat.db.dao.ChatMessageDao;
import com.sk.weichat.db.dao.FriendDao;
import com.sk.weichat.ui.MainActivity;
import com.sk.weichat.ui.account.*;
import com.sk.weichat.ui.me.SetConfigActivity;
import com.sk.weichat.ui.other.PrivacyAgreeActivity;
import com.sk.weichat.util.SharedPrefHelper;
import com.weapp.faceline.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import imserver.ImServer;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The server's maps key each user on "86" followed by this number.
     */
    private static final String PHONE = "13800000000";
    private ImServer server;
    private Application app;
    /**
     * Filled from the friend connection's listener thread and read with poll timeouts, so it must
     * be a blocking queue.
     */
    private final BlockingQueue<ChatMessage> peerGot = new LinkedBlockingQueue<>();
    /**
     * Records what the friend's RTC engine handler reports, joined uids and mute flags, in arrival
     * order.
     */
    private final List<Object> peerSaw = new ArrayList<>();
    private XMPPTCPConnection peer;
    private ActivityController<AgoraVoiceChatViewActivity> controller;
    private AgoraVoiceChatViewActivity call;
    /**
     * Passed by openCall as Audio_Or_Video_Or_Meet; one test changes it before opening a call.
     */
    private int callType = 1;

    @Before
    public void startServer() throws Exception {
        // The ports actually in use are read back through httpPort and xmppPort.
        server = new ImServer(0, 0);
        app = RuntimeEnvironment.getApplication();
        // Written before any activity starts, because getConfig reads these keys on every call.
        SharedPrefHelper.putString(app, AppConfig.API_ADDRESS, "http://localhost:" + server.httpPort() + "/");
        SharedPrefHelper.putInt(app, AppConfig.XMPP_PORT, server.xmppPort());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source reports 60 seconds, so the ring player has a playable length in the
        // simulated runtime.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Only the call tests create peer; their activity is destroyed here unless the test has
        // already destroyed it.
        if (peer != null) {
            peer.disconnect();
            if (!call.isDestroyed()) {
                controller.destroy();
            }
        }
    }

    // network answers arrive on the main looper
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of due main-looper tasks, each followed by a 10 ms sleep, so it
        // waits about five seconds before the final assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(int seconds) {
        // Advances simulated time and runs the tasks that fall due; idle(0) runs only the tasks
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertToast(String text) throws InterruptedException {
        // Polls, because the toast may only appear after a network reply.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent nextStarted() {
        // Each call consumes the intent it returns, so the next call yields a later one.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // as the user: phone, the captcha it loads, "send", the SMS code
    private void enterSmsCode(LoginActivity login, String phone) throws InterruptedException {
        EditText phoneEdit = login.findViewById(R.id.phone_number_edit);
        // Cleared so the wait below sees the captcha issued for this request, not an earlier one.
        server.captchas.clear();
        phoneEdit.setText(phone);
        // Losing focus on the phone field is what starts the captcha request.
        phoneEdit.getOnFocusChangeListener().onFocusChange(phoneEdit, false);
        waitFor(() -> server.captchas.containsKey("86" + phone));
        ((EditText) login.findViewById(R.id.image_tv)).setText(server.captchas.get("86" + phone));
        login.findViewById(R.id.send_again_btn).performClick();
        // The test treats the disabled button as the sign that the SMS code was issued.
        waitFor(() -> !login.findViewById(R.id.send_again_btn).isEnabled());
        ((EditText) login.findViewById(R.id.auth_code_edit)).setText(server.smsCodes.get("86" + phone));
    }

    private static View content(Activity activity) {
        // The first child of the content frame is the view the activity passed to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private LoginActivity openLogin(Intent intent) {
        // Records the privacy agreement for this device model, so login opens without the dialog.
        SharedPrefHelper.putBoolean(app, "app_privacy_" + Build.MODEL, true);
        return buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void install(String packageName) {
        // Registers the package so the package manager's lookups for it succeed.
        var info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void startShowsThePrivacyDialogUntilAgreed() {
        var login = buildActivity(LoginActivity.class).setup().get();
        assertEquals("Log in", text(login, R.id.tv_title_center));
        var dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.tv_1);
        var links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        var config = MyApplication.getInstance().getCoreManager().getConfig();
        String[] pages = {config.userAgreementUrl, config.privacyPolicyUrl};
        // The first link is expected to open the user agreement and the second the privacy policy.
        for (int i = 0; i < 2; i++) {
            links[i].onClick(message);
            var page = buildActivity(PrivacyAgreeActivity.class, nextStarted()).setup().get();
            assertEquals(pages[i], shadowOf((WebView) content(page)).getLastLoadedUrl());
        }
        dialog.findViewById(R.id.tv_cancel_new).performClick();
        assertTrue(login.isFinishing());
        // Cancel recorded no agreement, so this new screen shows the dialog again.
        buildActivity(LoginActivity.class).setup();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_agree_new).performClick();
        assertFalse(dialog.isShowing());
        buildActivity(LoginActivity.class).setup();
        // The latest dialog is still the one agreed to, so no new dialog was created.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void captchaThenSmsCodeAndCountdown() throws Exception {
        var login = openLogin(null);
        TextView send = login.findViewById(R.id.send_again_btn);
        EditText phone = login.findViewById(R.id.phone_number_edit);
        // A two-digit number is rejected before the captcha is even checked.
        phone.setText("12");
        send.performClick();
        assertToast("The phone number is not valid");
        phone.setText(PHONE);
        send.performClick();
        assertToast("Please enter the picture code");
        // Cleared so the refresh must issue a fresh captcha for this number.
        server.captchas.clear();
        login.findViewById(R.id.image_iv_refresh).performClick();
        waitFor(() -> ((ImageView) login.findViewById(R.id.image_iv)).getDrawable() != null);
        assertTrue(server.captchas.containsKey("86" + PHONE));
        enterSmsCode(login, PHONE);
        assertEquals("60 S", send.getText().toString());
        // After 31 simulated seconds one tone has played and the button is still disabled.
        idle(31);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(send.isEnabled());
        // After 61 seconds in total, the 60-second countdown has ended.
        idle(30);
        assertTrue(send.isEnabled());
    }

    @Test
    public void smsLoginKeepsTheUserThenDownloadsFriends() throws Exception {
        // A second user, 10500, whose friendship the data download is expected to store.
        server.users.put("8613900000000", new HashMap<>(Map.of("userId", "10500", "nickName", "Bob", "token", "b")));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        var login = openLogin(null);
        var locator = MyApplication.getInstance().getLocator();
        var address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        // The geocoder inside the app's locator answers every lookup with this address.
        shadowOf((Geocoder) ReflectionHelpers.getField(locator, "geocoder")).setFromLocation(Collections.singletonList(address));
        var location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(22.5);
        location.setLongitude(114.1);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Login waits for the address, because the server stores it as the user's location.
        waitFor(() -> locator.getAddress() != null);

        enterSmsCode(login, PHONE);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        var user = server.users.get("86" + PHONE);
        assertEquals("1 Main Street", user.get("location"));
        assertEquals(user.get("token"), MyApplication.getInstance().getCoreManager().getToken());
        var download = nextStarted();
        // A second login screen opened before the download, to check that the download closes it.
        var other = openLogin(null);
        buildActivity(DataDownloadActivity.class, download).setup();
        // The friend row exists once DataDownloadActivity has fetched the list for the logged-in
        // user.
        waitFor(() -> FriendDao.getInstance().getFriend(user.get("userId"), "10500") != null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    @Test
    public void loginErrors() throws Exception {
        var login = openLogin(null);
        login.findViewById(R.id.login_btn).performClick();
        assertToast("Please enter your phone number");
        ((EditText) login.findViewById(R.id.phone_number_edit)).setText(PHONE);
        login.findViewById(R.id.login_btn).performClick();
        assertToast("Please enter the SMS code");
        ((EditText) login.findViewById(R.id.auth_code_edit)).setText("x");
        login.findViewById(R.id.login_btn).performClick();
        assertToast("The SMS code is wrong");
        assertFalse(login.isFinishing());
    }

    @Test
    public void areaCodeComesBackFromThePrefixList() {
        var login = openLogin(null);
        login.findViewById(R.id.tv_prefix).performClick();
        var request = shadowOf(login).getNextStartedActivityForResult().intent;
        var prefixes = buildActivity(SelectPrefixActivity.class, request).setup().get();
        // The entry at position 2 of area_codes is expected to end in +1.
        shadowOf((ListView) content(prefixes)).performItemClick(2);
        var result = shadowOf(prefixes);
        assertEquals(110, result.getResultCode());
        // Hands the result back to login as the framework would.
        shadowOf(login).receiveResult(request, result.getResultCode(), result.getResultIntent());
        assertEquals("+1", text(login, R.id.tv_prefix));
    }

    @Test
    public void newServerAddressReopensTheLoginScreen() {
        var login = openLogin(null);
        // A long press on the title reveals the hidden settings entry.
        login.findViewById(R.id.tv_title_center).performLongClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_title_right).getVisibility());
        login.findViewById(R.id.tv_title_right).performClick();
        var form = (ViewGroup) content(buildActivity(SetConfigActivity.class, nextStarted()).setup().get());
        ((EditText) form.getChildAt(0)).setText("http://localhost:1/");
        form.getChildAt(1).performClick();
        // Lets the CHANGE_CONFIG broadcast be delivered before the checks.
        idle(0);
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // getConfig reads the new address straight from preferences.
        assertEquals("http://localhost:1/", MyApplication.getInstance().getCoreManager().getConfig().apiUrl);
    }

    @Test
    public void otherScreensOpenAndTheKeyboardHides() {
        var login = openLogin(null);
        int[] buttons = {R.id.forget_password_btn, R.id.register_account_btn, R.id.sms_login_btn};
        Class<?>[] screens = {FindPwdActivity.class, RegisterActivity.class, SwitchLoginActivity.class};
        for (int i = 0; i < 3; i++) {
            login.findViewById(buttons[i]).performClick();
            var intent = nextStarted();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each target screen must also start without error.
            buildActivity(screens[i].asSubclass(Activity.class), intent).setup();
        }
        var imm = login.getSystemService(InputMethodManager.class);
        imm.showSoftInput(login.findViewById(R.id.phone_number_edit), 0);
        // Tapping the background hides the keyboard.
        login.findViewById(R.id.main_content).performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void weChatAnswerOpensBindMode() throws Exception {
        var login = openLogin(null);
        login.findViewById(R.id.wx_login_btn).performClick();
        assertToast("WeChat is not installed");
        // Once the package exists, the button launches it instead of showing the toast.
        install("com.tencent.mm");
        login.findViewById(R.id.wx_login_btn).performClick();
        assertEquals("com.tencent.mm", nextStarted().getPackage());
        // Simulates a successful auth reply carrying wx-code, which leads to a login screen in
        // bind mode.
        buildActivity(WXEntryActivity.class, new Intent().putExtra("errCode", 0).putExtra("code", "wx-code")).setup();
        var bind = openLogin(nextStarted());
        assertEquals("Bind an existing account", text(bind, R.id.tv_title_center));
        enterSmsCode(bind, PHONE);
        bind.findViewById(R.id.login_btn).performClick();
        waitFor(bind::isFinishing);
        var user = server.users.get("86" + PHONE);
        // The bind request carried the third-party type and a token containing the code.
        assertEquals(LoginActivity.WX_LOGIN_TYPE, user.get("thirdTokenType"));
        assertTrue(user.get("thirdToken").contains("wx-code"));
    }

    @Test
    public void qqAnswerOpensBindMode() throws Exception {
        var login = openLogin(null);
        login.findViewById(R.id.qq_login_btn).performClick();
        assertToast("QQ is not installed");
        install("com.tencent.mobileqq");
        login.findViewById(R.id.qq_login_btn).performClick();
        var request = shadowOf(login).getNextStartedActivityForResult();
        // The test expects request code 11101 for this login.
        assertEquals(11101, request.requestCode);
        // Returns a JSON reply, which the app turns into a bind-mode login intent.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("key_response", "{\"openid\":\"qq-open\",\"access_token\":\"t\"}"));
        var bind = nextStarted();
        assertEquals(LoginActivity.QQ_LOGIN_TYPE, bind.getStringExtra("thirdTokenType"));
        assertTrue(bind.getStringExtra("thirdToken").contains("qq-open"));
    }

    /**
     * Receives the friend's RTC engine callbacks during the simulated call.
     */
    private final IRtcEngineEventHandler peerHandler = new IRtcEngineEventHandler() {
        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            peerSaw.add(muted);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            peerSaw.add(uid);
        }
    };

    // the user 10001 and the friend 10002, whose XMPP connection the test holds
    private void logIn() throws Exception {
        // Two server accounts whose userId and token match the XMPP logins used here.
        server.users.put("a", new HashMap<>(Map.of("userId", "10001", "token", "ta")));
        server.users.put("b", new HashMap<>(Map.of("userId", "10002", "token", "tb")));
        var self = new User();
        self.setUserId("10001");
        // Stores the user and token, so the app counts as logged in without going through the
        // login screen.
        MyApplication.getInstance().getCoreManager().setSelf(self, "ta");
        MyApplication.getInstance().onUserLoggedIn();
        var friend = new Friend();
        friend.setUserId("10002");
        friend.setNickName("Bob");
        // Saved locally so the call screen can show the friend's nickname.
        FriendDao.getInstance().saveFriends("10001", new Friend[]{friend});
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("im")
                .setHostAddress(InetAddress.getLoopbackAddress()).setPort(server.xmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setUsernameAndPassword("10002", "tb").build());
        // Every chat stanza the app sends to the friend lands in peerGot as a ChatMessage.
        peer.addAsyncStanzaListener(s -> peerGot.add(JSON.parseObject(((Message) s).getBody(), ChatMessage.class)),
                MessageTypeFilter.CHAT);
        peer.connect().login();
    }

    // returns once the call request reached the peer
    private void openCall(String from) throws Exception {
        // Skipped when a test opens a second call on the same login.
        if (peer == null) {
            logIn();
        }
        // From 10001 this user places the call; from 10002 the call arrives as incoming.
        controller = buildActivity(AgoraVoiceChatViewActivity.class, new Intent()
                .putExtra("fromuserid", from).putExtra("touserid", "10002").putExtra("Audio_Or_Video_Or_Meet", callType)).setup();
        call = controller.get();
        // The first message to reach the friend within 5 seconds must have type 123.
        assertEquals(123, peerGot.poll(5, SECONDS).getType());
    }

    private void peerSends(int type) throws Exception {
        var message = new Message(JidCreate.entityBareFrom("10001@im"), Message.Type.chat);
        // The body is written by hand with only the type and fromUserId fields.
        message.setBody("{\"type\":" + type + ",\"fromUserId\":\"10002\"}");
        peer.sendStanza(message);
    }

    @Test
    public void callingRingsAndRepeatsTheRequest() throws Exception {
        openCall("10001");
        assertEquals("Bob", text(call, R.id.tvName));
        assertEquals(View.VISIBLE, call.findViewById(R.id.connecting).getVisibility());
        // Read through reflection because the player is a private field.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(call, "ringPlayer")).isPlaying());
        waitFor(() -> ((ImageView) call.findViewById(R.id.ivAvatar)).getDrawable() != null);
        // After 3 simulated seconds the request is sent again.
        idle(3);
        assertEquals(123, peerGot.poll(5, SECONDS).getType());
        ((Runnable) ReflectionHelpers.getField(call, "timeoutTask")).run();
        assertTrue(call.isFinishing());
        assertEquals(103, peerGot.poll(5, SECONDS).getType());
    }

    @Test
    public void unansweredCallEndsAfterTheRetries() throws Exception {
        openCall("10001");
        // After 33 simulated seconds with no answer, the repeats are used up.
        idle(33);
        assertToast("The other side is offline");
        assertTrue(call.isFinishing());
    }

    @Test
    public void answeringJoinsTheCallersChannel() throws Exception {
        // The friend's engine already sits in channel 10002 as uid 10002.
        RtcEngine.create(app, "app", peerHandler).joinChannel(null, "10002", null, 10002);
        callType = 5;
        openCall("10002");
        assertEquals(View.VISIBLE, call.findViewById(R.id.incoming).getVisibility());
        call.findViewById(R.id.answer_incoming).performClick();
        // Answering sends type 132 to the friend.
        assertEquals(132, peerGot.poll(5, SECONDS).getType());
        assertEquals(View.VISIBLE, call.findViewById(R.id.speaking).getVisibility());
        // The friend's engine saw this user join with uid 10001.
        assertEquals(10001, peerSaw.get(0));
        idle(1);
        // After one second the timer shows two digits, a colon and two digits.
        assertTrue(text(call, R.id.quick_tips_when_use_agora_sdk).matches("\\d\\d:\\d\\d"));
        call.findViewById(R.id.switch_micro).performClick();
        // Muting the microphone reaches the friend's handler as true.
        assertEquals(true, peerSaw.get(1));
        call.findViewById(R.id.switch_speaker).performClick();
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
    }

    @Test
    public void hangupIsSentSavedAndCloses() throws Exception {
        openCall("10001");
        call.findViewById(R.id.hangup_connecting).performClick();
        assertTrue(call.isFinishing());
        var hangup = peerGot.poll(5, SECONDS);
        assertEquals(103, hangup.getType());
        // The hangup that was sent is expected to be saved already, so saving it again returns
        // false.
        assertFalse(ChatMessageDao.getInstance().saveMessage("10001", "10002", hangup));
    }

    @Test
    public void peerMessagesReachTheCall() throws Exception {
        openCall("10001");
        // In XmppManager.onMessage, type 102 becomes a CallStatusEvent and 123 a
        // CallAnsweredEvent.
        peerSends(102);
        peerSends(123);
        // autoEndEnabled turning false shows the answer stopped the auto end.
        waitFor(() -> !(boolean) ReflectionHelpers.getField(call, "autoEndEnabled"));
        // Forty seconds then pass without the call ending.
        idle(40);
        assertFalse(call.isFinishing());
        // Type 103 becomes a CallHangupEvent and closes the call.
        peerSends(103);
        waitFor(call::isFinishing);
    }

    @Test
    public void credentialsAndPeerEngineEvents() throws Exception {
        RtcEngine bob = RtcEngine.create(app, "app", peerHandler);
        bob.joinChannel(null, "10001", null, 10002);
        openCall("10001");
        var credentials = new ChatMessage();
        // The credentials arrive as content in the form app|token.
        credentials.setContent("app|token");
        // Posted straight to the bus, with no XMPP hop.
        EventBus.getDefault().post(new CredentialsEvent(200, credentials));
        waitFor(() -> call.findViewById(R.id.speaking).getVisibility() == View.VISIBLE);
        bob.muteLocalAudioStream(true);
        assertEquals("The other side muted the microphone", text(call, R.id.quick_tips_when_use_agora_sdk));
        // The friend leaving the channel ends the call.
        bob.leaveChannel();
        assertTrue(call.isFinishing());
        controller.destroy();
        openCall("10001");
        // A second call is ended by the Interrupt_Call tag event.
        EventBus.getDefault().post(new EventNotifyByTag("Interrupt_Call"));
        waitFor(call::isFinishing);
        controller.destroy();
        // Destroying the screen must clear the timeout timer.
        assertNull(ReflectionHelpers.getField(call, "timeoutTimer"));
    }

    @Test
    public void floatingWindow() throws Exception {
        openCall("10001");
        call.findViewById(R.id.open_floating).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(call).getNextStartedActivityForResult().intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // With permission granted, the same button starts the float service instead.
        call.findViewById(R.id.open_floating).performClick();
        var floating = buildService(JitsiFloatService.class, shadowOf(app).getNextStartedService()).create().get();
        AgoraVoiceChatViewActivity.elapsedTime = "00:07";
        // REFRESH makes the service copy the static elapsedTime into its time view.
        app.sendBroadcast(new Intent(JitsiFloatService.REFRESH));
        idle(0);
        assertEquals("00:07", ((TextView) ReflectionHelpers.getField(floating, "timeView")).getText().toString());
        // CLOSE makes the service stop itself.
        app.sendBroadcast(new Intent(JitsiFloatService.CLOSE));
        idle(0);
        assertTrue(shadowOf(floating).isStoppedBySelf());
    }

    @Test
    public void deniedMicrophoneCloses() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openCall("10001");
        // Simulates the denial reply for request code 22.
        call.onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permission for android.permission.RECORD_AUDIO", ShadowToast.getTextOfLatestToast());
        assertTrue(call.isFinishing());
    }

    @Test
    public void noNetworkAfterThreeSecondsCloses() throws Exception {
        openCall("10001");
        // With no active network, as NetworkUtil checks, a dialog appears after 3 seconds and its
        // OK button closes the call.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        idle(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(call.isFinishing());
    }
}
