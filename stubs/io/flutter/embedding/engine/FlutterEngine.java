// Stand-in for the Flutter engine, which no registry here serves: it holds the messenger and the
// attached plugins, and runs no Dart.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine implements PluginRegistry {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding binding;

  public FlutterEngine(Context context) {
    binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return this;
  }

  @Override
  public void add(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
  }

  /** Detaches every plugin. */
  public void destroy() {
    for (FlutterPlugin plugin : plugins) {
      plugin.onDetachedFromEngine(binding);
    }
    plugins.clear();
  }
}
