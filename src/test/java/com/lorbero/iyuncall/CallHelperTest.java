/*
 * Runs each plugin method through the CallHelperExample host and checks what Dart and the phone
 * would see. The @Before method launches MainActivity, whose engine attaches the plugin, keeps the
 * output of the event-channel listen handshake, then registers two SIM accounts with handles "0"
 * and "1". Each test plays lines as the phone or the Dart side and compares the list play returns,
 * which holds replies, events and started intents in the order they came. Because play clears
 * host.out after each line, every list holds only what that one line caused.
 */
package com.lorbero.iyuncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.example.call_helper.CallHelperPlugin;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each job through the app as it is joined: MainActivity, its engine, call_helper, the service. */
@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {
  private static final String CALL = "started android.intent.action.CALL ";
  /**
   * The extras map's PHONE_ACCOUNT_HANDLE entry up to the handle id; each expectation ends it with
   * "0" or "1", the id of the first or second SIM that start() registered.
   */
  private static final String SIM = "{android.telecom.extra.PHONE_ACCOUNT_HANDLE=ComponentInfo{com.android.phone/"
      + "com.android.services.telephony.TelephonyConnectionService}, ";
  private final CallHelperExample host = new CallHelperExample();
  private List<String> started;

  @Before
  public void start() {
    host.start();
    // Copied before the sim lines, because play returns and clears host.out; start() alone leaves
    // the listen reply there.
    started = new ArrayList<>(host.out);
    // Two SIMs make cards 0 and 1 valid, and card 2 one beyond the last account.
    host.play("sim");
    host.play("sim");
  }

  private List<String> play(String line) {
    return host.play(line);
  }

  @Test
  public void appStartAttachesPluginAndDestroyDetachesIt() {
    assertEquals(List.of("listen: success null"), started);
    assertEquals(List.of("reply: success Android " + Build.VERSION.RELEASE), play("getPlatformVersion"));
    // onDestroy detaches every plugin. Once the channel has no handler, DartExecutor answers
    // notImplemented, as the next line expects.
    host.activity.destroy();
    assertEquals(List.of("reply: notImplemented"), play("getPlatformVersion"));
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertEquals(List.of("reply: notImplemented"), play("recordCall number=5551234"));
  }

  @Test
  public void callNumberCallsOnTheChosenCard() {
    // card=1 selects handle "1" and adds the force.slot extra; the intent's data string is the
    // number as a tel: URI.
    assertEquals(List.of("reply: success null", CALL + "tel:5551234 null " + SIM + "1, UserHandle{0}, com.android.phone.force.slot=true}"),
        play("callNumber number=5551234 card=1"));
  }

  @Test
  public void dialNumberCallsOnTheDefaultCard() {
    // With defaultCall the expected intent uses handle "0" and carries no force.slot extra.
    assertEquals(List.of("reply: success null", CALL + "tel:5551234 null " + SIM + "0, UserHandle{0}}"),
        play("dialNumber number=5551234 defaultCall=0"));
  }

  @Test
  public void setCallNumberDialsTheForwardingCode() {
    // The data string percent-encodes * and #: type 1 with number 5551234 expects **21*5551234#,
    // and type 2 expects *725551234.
    assertEquals(List.of("reply: success null", CALL + "tel:%2A%2A21%2A5551234%23 null " + SIM + "1, UserHandle{0}, com.android.phone.force.slot=true}"),
        play("setCallNumber type=1 number=5551234 card=1"));
    assertEquals(CALL + "tel:%2A725551234 null " + SIM + "0, UserHandle{0}, com.android.phone.force.slot=true}",
        play("setCallNumber type=2 number=5551234 card=0").get(1));
  }

  @Test
  public void cancelCallDialsTheCancelCode() {
    assertEquals(List.of("reply: success null", CALL + "tel:%23%2321%23 null " + SIM + "1, UserHandle{0}, com.android.phone.force.slot=true}"),
        play("cancelCall type=1 card=1"));
    assertEquals(CALL + "tel:%2A730 null " + SIM + "0, UserHandle{0}, com.android.phone.force.slot=true}",
        play("cancelCall type=2 card=0").get(1));
  }

  @Test
  public void withoutTelecomManagerTheSlotGoesUnderEveryKey() {
    // Without TelecomManager the expected handle extra is empty, and card 3 appears as the value
    // of 16 extras.
    shadowOf(host.app).removeSystemService(Context.TELECOM_SERVICE);
    for (String call : List.of("callNumber number=5551234", "dialNumber number=5551234 defaultCall=3",
        "cancelCall type=1", "setCallNumber type=1 number=5551234")) {
      String line = play(call + " card=3").get(1);
      assertTrue(line, line.contains("android.telecom.extra.PHONE_ACCOUNT_HANDLE=,"));
      // With limit -1, split keeps trailing pieces, so the count of pieces minus one counts the
      // matches of "=3," or "=3}". For example, "a=3, b=3}" splits into 3 pieces, which is 2
      // matches.
      assertEquals(line, 16, line.split("=3[,}]", -1).length - 1);
    }
  }

  @Test
  public void cardBeyondTheAccountsStartsNoCall() {
    // No third account exists, so the handler throws; MethodChannel turns that into an error reply
    // and no intent is started.
    List<String> lines = play("callNumber number=5551234 card=2");
    assertEquals(1, lines.size());
    assertTrue(lines.get(0), lines.get(0).startsWith("reply: error error java.lang.IndexOutOfBoundsException"));
  }

  @Test
  public void getCallLogGivesLaterOutgoingCallsToTheNumberNewestFirst() {
    play("log 5551234 1700000000000 42 2");
    play("log 5551234 1700000900000 7 2");
    play("log 5551234 1600000000000 5 2");
    play("log 5550000 1700000600000 9 2");
    // Of the five rows, only two are type 2, to 5551234 and later than callTime 1690000000000. The
    // 1600000000000 row is too early, 5550000 is another number and the last row is type 1.
    play("log 5551234 1700000700000 3 1");
    assertEquals(List.of("reply: success [{duration=7, data=1700000900000}, {duration=42, data=1700000000000}]"),
        play("getCallLog callNumber=5551234 callTime=1690000000000"));
  }

  @Test
  public void startCallListenSendsOffHookAndIdleWithTheNumberThatRang() {
    // Call states are TelephonyManager's 0 idle, 1 ringing, 2 offhook. The number reported is the
    // one that last rang, not the one passed with state 2. After idle the test expects null again.
    assertEquals(List.of("reply: success null"), play("startCallListen"));
    assertEquals(List.of("event {number=null, type=call}"), play("state 2 5551234"));
    assertEquals(List.of("event {number=null, type=down}"), play("state 0"));
    play("state 1 5551234");
    assertEquals(List.of("event {number=5551234, type=call}"), play("state 2"));
    assertEquals(List.of("event {number=5551234, type=down}"), play("state 0"));
    assertEquals(List.of("event {number=null, type=call}"), play("state 2"));
  }

  @Test
  public void ringingAndACancelledStreamSendNoEvent() {
    play("startCallListen");
    assertEquals(List.of(), play("state 1 5551234"));
    // After cancel reaches the stream handler, an offhook state produces no event.
    host.dart.sendFromDart("call_helper_EventChannel", new MethodCall("cancel", null), host.reply("cancel"));
    assertEquals(List.of("cancel: success null"), play("state 2"));
  }

  @Test
  public void openRecorderSettingViewOpensTheNamedActivity() {
    assertEquals(List.of("reply: success null", "started null null ComponentInfo{com.android.settings/com.android.settings.Settings} {}"),
        play("openRecorderSettingView value1=com.android.settings value2=com.android.settings.Settings"));
  }

  @Test
  public void openRecorderSettingViewOfAnAppNotInstalledRepliesAnError() {
    // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
    // installed activity resolves.
    shadowOf(host.app).checkActivities(true);
    assertEquals(List.of("reply: error error android.content.ActivityNotFoundException"),
        play("openRecorderSettingView value1=com.example.none value2=com.example.none.Main"));
  }

  @Test
  public void checkRecorderStatusReadsEachTable() {
    // Values 1, 2 and 3 all read back as 1, so the test expects 1 for any nonzero setting.
    play("setting Secure a 1");
    play("setting System b 2");
    play("setting Global c 3");
    assertEquals(List.of("reply: success 1"), play("checkRecorderStatus value1=Secure value2=a"));
    assertEquals(List.of("reply: success 1"), play("checkRecorderStatus value1=System value2=b"));
    assertEquals(List.of("reply: success 1"), play("checkRecorderStatus value1=Global value2=c"));
  }

  @Test
  public void checkRecorderStatusGivesZeroForZeroMissingOrUnknownTable() {
    play("setting Secure a 0");
    play("setting System b 1");
    assertEquals(List.of("reply: success 0"), play("checkRecorderStatus value1=Secure value2=a"));
    assertEquals(List.of("reply: success 0"), play("checkRecorderStatus value1=Global value2=missing"));
    // A table name other than Secure, System or Global gives 0, even though b is set in System.
    assertEquals(List.of("reply: success 0"), play("checkRecorderStatus value1=Other value2=b"));
  }

  @Test
  public void checkFilePermissionOpensAllFilesAccessUntilGranted() {
    // start() left all-files access at MODE_DEFAULT, so the settings screen opens for this
    // package. Once the mode is MODE_ALLOWED, nothing starts.
    assertEquals(List.of("reply: success null", "started android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION package:com.lorbero.iyuncall null {}"),
        play("checkFilePermission"));
    shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        host.app.getApplicationInfo().uid, host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    assertEquals(List.of("reply: success null"), play("checkFilePermission"));
  }

  @Test
  public void getExternalStorageDirectoryGivesTheSharedStorageRoot() {
    assertEquals(List.of("reply: success " + Environment.getExternalStorageDirectory().getAbsolutePath()),
        play("getExternalStorageDirectory"));
  }

  @Test
  public void registerWithSetsUpThePluginThroughTheRegistrar() {
    // A separate messenger from the engine's, so only the plugin set up through registerWith
    // answers on it.
    DartExecutor messenger = new DartExecutor();
    CallHelperPlugin.registerWith(new Registrar() {
      @Override
      public BinaryMessenger messenger() {
        return messenger;
      }

      @Override
      public Context context() {
        return host.app;
      }
    });
    // listen points host.dart at this messenger; its handshake reply stays in out and comes back
    // with the next play.
    host.listen(messenger);
    assertEquals(List.of("listen: success null", "reply: success null",
        CALL + "tel:5551234 null " + SIM + "1, UserHandle{0}, com.android.phone.force.slot=true}"),
        play("callNumber number=5551234 card=1"));
    play("startCallListen");
    assertEquals(List.of("event {number=null, type=call}"), play("state 2"));
  }
}
