// Stand-in for the Flutter engine, which no registry here serves.
package io.flutter.embedding.engine.plugins;

/** The plugins of one engine. */
public interface PluginRegistry {
  /** Adds plugin and attaches it to the engine. */
  void add(FlutterPlugin plugin);
}
