/*
 * Connects Flutter to Android telephony. onMethodCall sends each request from the "call_helper"
 * method channel to a private handler, which starts a call intent, queries the call log, reads a
 * settings value or opens a settings screen, and then replies through the Result. startCallListen
 * binds CallHelperService, and the service's binder lets this plugin register itself as the
 * service's IData callback. Call-state reports then arrive through doDataCallBack and go out as
 * maps on the "call_helper_EventChannel" stream while Dart is listening. setup must run before any
 * handler, because it stores the Context that every handler uses.
 */
package com.example.call_helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallHelperPlugin implements FlutterPlugin, MethodCallHandler, IData {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Set by onListen and cleared by onCancel, so it stays null until Dart subscribes. Events
     * reported while it is null are dropped.
     */
    private EventChannel.EventSink mEventSink;

    /**
     * The current connection to CallHelperService, kept so that a later startCallListen or an
     * engine detach can unbind it. It stays null until the first startCallListen.
     */
    private MyServiceConn conn;
    private CallHelperServiceBinder myBinder;
    private Context context;
    private EventChannel mEventChannel;
    /**
     * A handler on the main looper. doDataCallBack posts through it so the event sink is only used
     * on the main thread, whichever thread the report came from.
     */
    private Handler sinksThread = new Handler(Looper.getMainLooper());
    private String TAG = "CallHelperPlugin: ";
    private Uri callUri = CallLog.Calls.CONTENT_URI;
    /**
     * The projection for getCallLog. Only DURATION and DATE are read back from each row.
     */
    private String[] columns = {CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
    /**
     * Extra keys that each call handler fills with the same card index when no TelecomManager is
     * available. For example, card 1 sets all sixteen keys to 1.
     */
    private static String[] simSlotName = {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    };
    private int callType;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        setup(flutterPluginBinding.getFlutterEngine().getDartExecutor(), flutterPluginBinding.getApplicationContext());
    }

    /**
     * Creates both channels on the same messenger and keeps the Context. The stream handler tracks
     * only the latest sink, so a new subscription replaces the old one.
     */
    private void setup(BinaryMessenger messenger, Context context) {
        channel = new MethodChannel(messenger, "call_helper");
        mEventChannel = new EventChannel(messenger,"call_helper_EventChannel");
        mEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                mEventSink = events;
            }
            @Override
            public void onCancel(Object arguments) {

                mEventSink = null;
            }
        });
        channel.setMethodCallHandler(this);
        this.context = context;
    }

    // Registration for the old plugin embedding; equivalent to onAttachedToEngine.
    public static void registerWith(Registrar registrar) {
        new CallHelperPlugin().setup(registrar.messenger(), registrar.context());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Any method name not matched below gets notImplemented, which Dart sees as a
        // MissingPluginException.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if(call.method.equals("cancelCall")) {
            cancelCall(call,result);
        } else if(call.method.equals("callNumber")) {
            callNumber(call,result);
        } else if(call.method.equals("setCallNumber")) {
            setCallNumber(call,result);
        } else if(call.method.equals("dialNumber")) {
            dialNumber(call,result);
        } else if(call.method.equals("getCallLog")) {
            getCallLog(call,result);
        } else if(call.method.equals("startCallListen")) {
            startCallListen(call,result);
        } else if(call.method.equals("openRecorderSettingView")) {
            openRecorderSettingView(call,result);
        } else if(call.method.equals("checkRecorderStatus")) {
            checkRecorderStatus(call,result);
        } else if(call.method.equals("checkFilePermission")) {
            checkFilePermission(call,result);
        } else if(call.method.equals("getExternalStorageDirectory")) {
            getExternalStorageDirectory(call,result);
        } else {
            result.notImplemented();
        }
    }
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Unbinding the last client lets the system destroy a service that was started only by
        // bindService. CallHelperService.onDestroy then stops the phone-state listener.
        if (conn != null) context.unbindService(conn);
    }

    private void getCallLog(@NonNull MethodCall call, @NonNull Result result) {
        // Only rows dated strictly after callTime match. For example, callTime 1000 matches a row
        // dated 1001 but not one dated 1000.
        long callTime = call.argument("callTime");
        String callNumber = call.argument("callNumber");
        // The number is passed as a selection argument,
        // while callTime is concatenated into the selection as a long literal.
        Cursor cursor = context.getContentResolver().query(callUri, columns, "type= " + CallLog.Calls.OUTGOING_TYPE + " AND number=? AND date >" + callTime, new String[]{callNumber}, CallLog.Calls.DEFAULT_SORT_ORDER);
        // Each row becomes a map with "duration" and "data" (the DATE value), in
        // DEFAULT_SORT_ORDER order. If no rows match, the reply is an empty list.
        List<Map> list = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
            long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            Map map = new HashMap();
            map.put("duration", duration);
            map.put("data", date);
            list.add(map);
        }
        cursor.close();
        result.success(list);
    }

    /**
     * Binds with BIND_AUTO_CREATE so that CallHelperService is created, and starts listening, if
     * it is not already running. Each call unbinds the earlier connection and creates a new one.
     */
    private void startCallListen(@NonNull MethodCall call, @NonNull Result result) {
        Log.i("Service","startCallListen");
        if (conn != null) context.unbindService(conn);
        conn = new MyServiceConn();
        Intent intent = new Intent(context,CallHelperService.class);
        context.bindService(intent,conn,Context.BIND_AUTO_CREATE);
        result.success(null);
    }

    private void callNumber(@NonNull MethodCall call, @NonNull Result result) {
        String number = call.argument("number");
        // card is an index into getCallCapablePhoneAccounts(). An index outside that list throws
        // IndexOutOfBoundsException before any intent is started.
        int card = call.argument("card");

        Intent intent = new Intent("android.intent.action.CALL");
        // The application Context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed for
        // startActivity to launch from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This extra is set before either branch, so it is sent whether the slot comes from a
        // PhoneAccountHandle or from the simSlotName extras.
        intent.putExtra("com.android.phone.force.slot", true);


        TelecomManager telecomManager = (TelecomManager) context.getSystemService(context.TELECOM_SERVICE);
        if (telecomManager != null) {
            // 获取可用的电话账户列表
            List<PhoneAccountHandle> phoneAccountList = telecomManager.getCallCapablePhoneAccounts();
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountList.get(card));
        } else {
            // Without a TelecomManager, the account extra is an empty string and the slot is
            // carried only by Cdma_Supp and the simSlotName keys.
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", "");
            intent.putExtra("Cdma_Supp",true);
            for (String s : simSlotName)
                intent.putExtra(s, card);
        }
        intent.setData(Uri.parse("tel:" + number));
        context.startActivity(intent);
        // Success here only means the intent was started. Call state arrives later on the event
        // stream, and only if startCallListen has bound the service.
        result.success(null);
    }

    private void dialNumber(@NonNull MethodCall call, @NonNull Result result) {
        String number = call.argument("number");
        // Account selection works as in callNumber but is indexed by defaultCall, and this intent
        // has no force-slot or Cdma_Supp extras.
        int defaultCall = call.argument("defaultCall");
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel:" + number));

        TelecomManager telecomManager = (TelecomManager) context.getSystemService(context.TELECOM_SERVICE);
        if (telecomManager != null) {
            // 获取可用的电话账户列表
            List<PhoneAccountHandle> phoneAccountList = telecomManager.getCallCapablePhoneAccounts();
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountList.get(defaultCall));
        } else {
            for (String s : simSlotName)
                intent.putExtra(s, defaultCall);
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", "");
        }
        context.startActivity(intent);
        result.success(null);
    }

    private void cancelCall(@NonNull MethodCall call, @NonNull Result result) {
        int type = call.argument("type");
        // card picks the account or slot exactly as in callNumber. type only chooses which fixed
        // URI is dialed below.
        int card = call.argument("card");
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.phone.force.slot", true);

        TelecomManager telecomManager = (TelecomManager) context.getSystemService(context.TELECOM_SERVICE);
        if (telecomManager != null) {
            // 获取可用的电话账户列表
            List<PhoneAccountHandle> phoneAccountList = telecomManager.getCallCapablePhoneAccounts();
            // 设置第几张卡拨打电话
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountList.get(card));
        } else {
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", "");
            intent.putExtra("Cdma_Supp",true);
            for (String s : simSlotName)
                intent.putExtra(s, card);
        }

        // type 1 selects the first fixed URI and any other value selects the second. Both are
        // written already percent-encoded.
        intent.setData(Uri.parse(type == 1?"tel:%23%2321%23":"tel:%2A730"));

        context.startActivity(intent);
        result.success(null);
    }

    private void setCallNumber(@NonNull MethodCall call, @NonNull Result result) {
        int type = call.argument("type");
        String number = call.argument("number");
        // The account or slot is chosen by card as in callNumber. type decides the URI built
        // below.
        int card = call.argument("card");
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.phone.force.slot", true);

        TelecomManager telecomManager = (TelecomManager) context.getSystemService(context.TELECOM_SERVICE);
        if (telecomManager != null) {
            // 获取可用的电话账户列表
            List<PhoneAccountHandle> phoneAccountList = telecomManager.getCallCapablePhoneAccounts();
            // 设置第几张卡拨打电话
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountList.get(card));
        } else {
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", "");
            intent.putExtra("Cdma_Supp",true);
            for (String s : simSlotName)
                intent.putExtra(s, card);
        }
        StringBuilder setUri =  new StringBuilder();
        this.callType = type;
        // number sits between a fixed prefix and suffix. For example, type 1 with "123" gives
        // "tel:%2A%2A21%2A123%23", while type 2 gives "tel:%2A72123" with no suffix.
        if(type == 1) {
            setUri.append("tel:%2A%2A21%2A");
            setUri.append(number);
            setUri.append("%23");
        } else {
            setUri.append("tel:%2A72");
            setUri.append(number);
        }
        intent.setData(Uri.parse(setUri.toString()));
        context.startActivity(intent);
        result.success(null);
    }

    private void openRecorderSettingView(@NonNull MethodCall call, @NonNull Result result) {
        try {
            String value1 = call.argument("value1");
            String value2 = call.argument("value2");
            // value1 is the package name and value2 the class name, in the order the two-argument
            // ComponentName constructor takes them.
            ComponentName componetName = new ComponentName(
                    value1,
                    value2
            );
            Intent intent = new Intent();
            intent.setComponent(componetName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result.success(null);
        } catch (Exception e) {
            e.printStackTrace();//如果该包名的应用在该设备上没有，就会抛出异常
            // Any failure, such as no activity matching the component, goes back to Dart as error
            // code "error" with the exception text.
            result.error("error", e.toString(), null);
        }
    }

    private void checkRecorderStatus(@NonNull MethodCall call, @NonNull Result result) {
        String value1 = call.argument("value1");
        String value2 = call.argument("value2");
        // The result stays 0 when value1 names none of the three tables, when the key is missing,
        // or when Global is requested below API 17. Otherwise any non-zero setting maps to 1, so a
        // stored 2 returns 1.
        int status = 0;
        // value1 is compared with equals, so it must not be null. At most one of the three blocks
        // can match.
        if(value1.equals("Secure")) {
            try {
                status = Settings.Secure.getInt(context.getContentResolver(), value2)!=0?1:0;

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(value1.equals("System")) {
            try {
                status = Settings.System.getInt(context.getContentResolver(), value2)!=0?1:0;

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(value1.equals("Global")) {
            Log.i("checkStatus","goto Secure");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Settings.Global exists only from API 17, which is why this read sits behind
                    // the version check.
                    status = Settings.Global.getInt(context.getContentResolver(), value2)!=0?1:0;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        Log.i("Check"+value1 + value2 ,"Get key:" + status);
        result.success(status);
    }

    private void getExternalStorageDirectory(@NonNull MethodCall call, @NonNull Result result) {
        result.success(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    private void checkFilePermission(@NonNull MethodCall call, @NonNull Result result) {
        // Below API 30 nothing is checked. From API 30 on, the all-files-access settings page for
        // this package opens only when access is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.i("fileNumber ","need ");
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        // The reply is sent at once with null, so Dart does not learn what the user chose and has
        // to check again later.
        result.success(null);
    }

    @Override
    public void doDataCallBack(String number, String type) {
        // The map is built inside the posted runnable, so each report becomes exactly one {number,
        // type} event on the main thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map map = new HashMap();
                map.put("number", number);
                map.put("type", type);
                // No Dart listener is attached when the stream is not listened to or was cancelled
                if (mEventSink != null) {
                    mEventSink.success(map);
                }
            }
        };
        sinksThread.post(runnable);

    }

    /**
     * A new instance is created by each startCallListen, so unbinding always targets the latest
     * binding.
     */
    private class MyServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("CallHelperService", "onServiceConnected===");
            if (service != null) {
                // The cast holds because CallHelperService.onBind returns a
                // CallHelperServiceBinder. The service runs in this process, so the binder object
                // is passed through directly.
                myBinder = (CallHelperServiceBinder) service;
                CallHelperService callHelperService = myBinder.getService();
                // Registering the plugin here is what lets call-state changes reach
                // doDataCallBack. Until this runs, the service drops every change.
                callHelperService.setDataCall(CallHelperPlugin.this);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i("CallHelperService", "onServiceDisconnected===");
        }
    }
}
