/*
 * Binder returned by CallHelperService.onBind, letting a bound client in this process reach the
 * service instance.
 */
package com.example.call_helper;

import android.os.Binder;

public class CallHelperServiceBinder extends Binder {
  private CallHelperService myService;
  public CallHelperServiceBinder(CallHelperService myService) {
    this.myService = myService;
  }
  public CallHelperService getService() {
    return this.myService;
  }
}
