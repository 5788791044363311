// Stand-in for the Flutter engine, which no registry here serves.
package io.flutter.plugin.common;

/**
 * A named stream to Dart. Dart's "listen" and "cancel" calls on the channel reach the stream
 * handler; events go back to Dart through the messenger.
 */
public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    new MethodChannel(messenger, name).setMethodCallHandler(handler == null ? null : (call, result) -> {
      if (call.method.equals("listen")) {
        handler.onListen(call.arguments, event -> messenger.send(name, event));
      } else if (call.method.equals("cancel")) {
        handler.onCancel(call.arguments);
      } else {
        result.notImplemented();
        return;
      }
      result.success(null);
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);
  }
}
