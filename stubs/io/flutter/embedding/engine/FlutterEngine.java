// Stand-in for the Flutter engine (io.flutter.*), which can't be had here: no Dart VM runs.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/** The engine an activity hosts: it holds the messenger that links the platform side to Dart. */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    /** The messenger the platform's channels register on, and through which Dart reaches them. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
