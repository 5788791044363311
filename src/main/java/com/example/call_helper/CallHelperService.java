/*
 * Listens for call-state changes from TelephonyManager for as long as it exists, and reports them
 * to the IData set through setDataCall. It is created by binding: onCreate starts the listener,
 * onBind returns a binder exposing this instance, and onDestroy stops listening.
 */
package com.example.call_helper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

public class CallHelperService extends Service {
    private TelephonyManager manager;
    private MyPhoneStateListener listener;
    private IData mDataCall;
    /**
     * The number from the last RINGING event, cleared on IDLE. An outgoing call with no earlier
     * ring therefore reports the event's own number.
     */
    private String num;

    public void setDataCall(IData dataCall) {
        this.mDataCall = dataCall;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        listener = new MyPhoneStateListener();
        // Registering here ties listening to the service's lifetime. onDestroy passes the same
        // listener with LISTEN_NONE to stop it.
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        manager.listen(listener, PhoneStateListener.LISTEN_NONE);
        listener = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new CallHelperServiceBinder(this);
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle is reported as "down" and off-hook as "call", with the number that rang
                    // if any, else the event's own. Events that arrive before setDataCall are dropped.
                    if(mDataCall!=null)mDataCall.doDataCallBack(num!=null?num:incomingNumber,"down");
                    num = null;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if(mDataCall!=null)mDataCall.doDataCallBack(num!=null?num:incomingNumber,"call");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    num = incomingNumber;
                    break;
            }
        }
    }
}
