// Stand-in for the Flutter engine's messenger (io.flutter.*), which can't be had here: no Dart VM runs.
package io.flutter.plugin.common;

/**
 * The platform side of the link to Dart: channels register their handlers here by channel name,
 * and the Dart side (a test or example) reaches them by that name. Values pass as Java objects.
 */
public interface BinaryMessenger {

    /** Registers the handler of an event channel; null removes it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Registers the handler of a method channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
