// Stand-in for the Flutter engine's Dart executor (io.flutter.*), which can't be had here: no Dart
// VM runs, so a test or example plays the Dart side through the methods below.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's messenger: keeps the channels' handlers by name, and lets the Dart side listen to
 * and cancel event streams and invoke methods on them.
 */
public class DartExecutor implements BinaryMessenger {

    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, DartSink> openStreams = new ConcurrentHashMap<>();

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    /**
     * Dart listens to an event channel: the platform handler's onListen gets a sink whose events
     * reach {@code dartSide} until the stream is cancelled. Listening again first cancels the
     * stream already open on that channel.
     *
     * @throws IllegalStateException when no handler is registered on the channel
     */
    public void listen(String channel, EventChannel.EventSink dartSide) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        if (openStreams.containsKey(channel)) {
            cancel(channel);
        }
        DartSink sink = new DartSink(dartSide);
        openStreams.put(channel, sink);
        // Exceptions from onListen propagate here, while Flutter catches them and sends Dart an
        // error.
        handler.onListen(null, sink);
    }

    /**
     * Dart cancels its stream on a channel: the sink stops delivering and the platform handler's
     * onCancel runs. Does nothing when no stream is open there.
     */
    public void cancel(String channel) {
        DartSink sink = openStreams.remove(channel);
        // A cancel with no open stream is ignored here, while Flutter answers it with an error.
        if (sink == null) {
            return;
        }
        sink.closed = true;
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(null);
        }
    }

    /**
     * Dart invokes a method on a method channel: the platform handler gets a MethodCall with the
     * method and the arguments, and answers through {@code dartSide}. With no handler on the
     * channel the Dart side is told the method is not implemented.
     */
    public void invokeMethod(String channel, String method, Map<String, ?> arguments,
                             MethodChannel.Result dartSide) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            dartSide.notImplemented();
            return;
        }
        // Exceptions from the handler propagate here, while Flutter catches them and answers Dart
        // with an error.
        handler.onMethodCall(new MethodCall(method, arguments), dartSide);
    }

    /** The platform's end of one open stream; forwards to the Dart side until cancelled. */
    private static final class DartSink implements EventChannel.EventSink {

        private final EventChannel.EventSink dartSide;
        private volatile boolean closed;

        DartSink(EventChannel.EventSink dartSide) {
            this.dartSide = dartSide;
        }

        @Override
        public void success(Object event) {
            if (!closed) {
                dartSide.success(event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!closed) {
                dartSide.error(errorCode, errorMessage, errorDetails);
            }
        }
    }
}
