// Stand-in for the Flutter engine, which no registry here serves: the channel transport, which
// hands Java objects across as they are instead of encoding them.
package io.flutter.plugin.common;

/** Carries messages between the platform side and Dart, keyed by channel name. */
public interface BinaryMessenger {
  /** Handles what Dart sends on channel; a null handler removes it. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  /** Sends message from the platform side to Dart's listener on channel, if one listens. */
  void send(String channel, Object message);

  interface BinaryMessageHandler {
    void onMessage(Object message, MethodChannel.Result reply);
  }
}
