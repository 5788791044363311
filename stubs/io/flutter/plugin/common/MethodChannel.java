// Stand-in for the Flutter engine, which no registry here serves.
package io.flutter.plugin.common;

/** A named channel on which Dart calls methods of the platform side. */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /**
   * Routes Dart's calls on this channel to handler; null stops answering. As with Flutter, a
   * handler that throws answers the call with an error.
   */
  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      try {
        handler.onMethodCall((MethodCall) message, reply);
      } catch (RuntimeException e) {
        reply.error("error", e.toString(), null);
      }
    });
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The reply to one call; Dart sees notImplemented as a MissingPluginException. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
