package com.lorbero.iyuncall;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.android.providers.contacts.CallLogProvider;
import com.example.call_helper.CallHelperService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The app's start. Robolectric, Android's host here, launches MainActivity; then this plays the
 * phone and the Dart side from the lines of the file named by -Dcalls and prints what comes back.
 * The tests use the same host through start() and play().
 */
@RunWith(RobolectricTestRunner.class)
public class CallHelperExample {
  /** The Dart side's String parameters; any other whole number arrives as a number. */
  private static final Set<String> TEXT = Set.of("number", "callNumber", "value1", "value2");
  final Application app = RuntimeEnvironment.getApplication();
  final List<String> out = new ArrayList<>();
  ActivityController<MainActivity> activity;
  DartExecutor dart;
  private int sims;

  @Test
  public void run() throws Exception {
    start();
    out.forEach(System.out::println);
    out.clear();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (!line.isBlank()) {
        System.out.println("> " + line);
        play(line).forEach(System.out::println);
      }
    }
  }

  /** Sets up the phone as a fresh install finds it, launches MainActivity and listens to events. */
  void start() {
    ShadowEnvironment.addExternalDir("sdcard");
    Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    // Android creates a bound service itself; Robolectric is handed the service's binder.
    CallHelperService service = Robolectric.buildService(CallHelperService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, CallHelperService.class), service.onBind(null));
    // A fresh install has not been granted all-files access.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    listen(activity.get().getFlutterEngine().getDartExecutor());
  }

  /** Plays the Dart side on messenger's channels from now on, listening to call-state events. */
  void listen(DartExecutor messenger) {
    dart = messenger;
    dart.listenFromDart("call_helper_EventChannel", event -> out.add("event " + event));
    dart.sendFromDart("call_helper_EventChannel", new MethodCall("listen", null), reply("listen"));
  }

  /** Plays one line of the phone or the Dart side and returns what came back. */
  List<String> play(String line) {
    String[] words = line.trim().split("\\s+");
    switch (words[0]) {
      case "sim":
        PhoneAccountHandle handle = new PhoneAccountHandle(
            new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"),
            String.valueOf(sims++));
        app.getSystemService(TelecomManager.class).registerPhoneAccount(
            PhoneAccount.builder(handle, "SIM " + sims)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                .build());
        shadowOf(app.getSystemService(TelecomManager.class)).enablePhoneAccount(handle, true);
        break;
      case "log":
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, words[1]);
        row.put(CallLog.Calls.DATE, Long.parseLong(words[2]));
        row.put(CallLog.Calls.DURATION, Long.parseLong(words[3]));
        row.put(CallLog.Calls.TYPE, Integer.parseInt(words[4]));
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        break;
      case "setting":
        int value = Integer.parseInt(words[3]);
        if (words[1].equals("Secure")) {
          Settings.Secure.putInt(app.getContentResolver(), words[2], value);
        } else if (words[1].equals("System")) {
          Settings.System.putInt(app.getContentResolver(), words[2], value);
        } else {
          Settings.Global.putInt(app.getContentResolver(), words[2], value);
        }
        break;
      case "state":
        shadowOf(app.getSystemService(TelephonyManager.class))
            .setCallState(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
        break;
      default:
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
          String[] pair = words[i].split("=", 2);
          arguments.put(pair[0], TEXT.contains(pair[0]) ? pair[1] : number(pair[1]));
        }
        dart.sendFromDart("call_helper", new MethodCall(words[0], words.length > 1 ? arguments : null), reply("reply"));
        if (out.stream().noneMatch(s -> s.startsWith("reply"))) {
          out.add("reply: none");
        }
    }
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      out.add("started " + intent.getAction() + " " + intent.getDataString() + " " + intent.getComponent() + " " + extras(intent));
    }
    List<String> lines = new ArrayList<>(out);
    out.clear();
    return lines;
  }

  /** A whole number as Flutter's codec sends it: Integer when it fits 32 bits, else Long. */
  private static Object number(String value) {
    try {
      long n = Long.parseLong(value);
      return n == (int) n ? (Object) (int) n : (Object) n;
    } catch (NumberFormatException e) {
      return value;
    }
  }

  private static Map<String, Object> extras(Intent intent) {
    Map<String, Object> extras = new TreeMap<>();
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      for (String key : bundle.keySet()) {
        extras.put(key, bundle.get(key));
      }
    }
    return extras;
  }

  MethodChannel.Result reply(String label) {
    return new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        out.add(label + ": success " + result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        out.add(label + ": error " + errorCode + " " + errorMessage);
      }

      @Override
      public void notImplemented() {
        out.add(label + ": notImplemented");
      }
    };
  }
}
