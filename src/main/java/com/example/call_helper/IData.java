/*
 * Callback that CallHelperService uses to pass each call-state report to the plugin.
 */
package com.example.call_helper;

public interface IData {
  void doDataCallBack(String number, String state);
}
