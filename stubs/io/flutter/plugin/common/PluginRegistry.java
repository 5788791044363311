// Stand-in for the Flutter engine, which no registry here serves: the old plugin embedding, whose
// host hands each plugin a Registrar.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
  interface Registrar {
    BinaryMessenger messenger();

    Context context();
  }
}
