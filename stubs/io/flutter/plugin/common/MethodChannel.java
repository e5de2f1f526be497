// Stand-in for Flutter's method channel (io.flutter.*), which can't be had here: no Dart VM runs.
package io.flutter.plugin.common;

/**
 * A named channel on which Dart calls platform methods: each call goes to the registered handler
 * together with a result the handler answers through.
 */
public final class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Makes the handler answer Dart's calls on this channel; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Platform side of the channel. */
    public interface MethodCallHandler {

        /**
         * Result here lacks Flutter's success and error answers.
         */
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call, as the Dart side receives it. */
    public interface Result {

        /** The platform has no such method. */
        void notImplemented();
    }
}
