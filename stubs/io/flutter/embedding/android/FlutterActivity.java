// Stand-in for Flutter's host activity (io.flutter.*), which can't be had here: no Dart VM runs.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An activity that hosts a Flutter engine: on create it makes the engine and lets the subclass
 * register its channels on it through {@link #configureFlutterEngine}.
 */
public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Called once the engine exists; subclasses register their channels here. */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate (null before it), so the Dart side can be played on it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
