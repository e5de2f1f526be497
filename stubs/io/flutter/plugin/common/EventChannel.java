// Stand-in for Flutter's event channel (io.flutter.*), which can't be had here: no Dart VM runs.
package io.flutter.plugin.common;

/**
 * A named stream from the platform to Dart: when Dart listens, the handler gets a sink to send
 * events on; when Dart cancels, the handler is told.
 */
public final class EventChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Makes the handler answer Dart's listen and cancel on this channel; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** Platform side of the stream. */
    public interface StreamHandler {

        /** Dart started listening; events go out through {@code events}. */
        void onListen(Object arguments, EventSink events);

        /** Dart stopped listening. */
        void onCancel(Object arguments);
    }

    /** Where the platform sends stream events to the Dart side. */
    public interface EventSink {

        void success(Object event);

        /**
         * Flutter's EventSink also has endOfStream, which this one lacks.
         */
        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
