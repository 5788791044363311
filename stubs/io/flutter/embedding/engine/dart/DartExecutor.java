// Stand-in for the Flutter engine, which no registry here serves. It runs no Dart: the Dart side
// (the example, the tests) calls sendFromDart and listenFromDart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private final Map<String, Consumer<Object>> listeners = new HashMap<>();

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, Object message) {
    Consumer<Object> listener = listeners.get(channel);
    if (listener != null) {
      listener.accept(message);
    }
  }

  /** Dart's side: sends message on channel; with no handler there, the reply is notImplemented. */
  public void sendFromDart(String channel, Object message, MethodChannel.Result reply) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMessage(message, reply);
    }
  }

  /** Dart's side: receives what the platform side sends on channel. */
  public void listenFromDart(String channel, Consumer<Object> listener) {
    listeners.put(channel, listener);
  }
}
