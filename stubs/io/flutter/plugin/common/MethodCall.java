// Stand-in for Flutter's method call (io.flutter.*), which can't be had here: no Dart VM runs.
package io.flutter.plugin.common;

import java.util.Map;

/** One call from Dart: the method name and its arguments (a map of named values, or null). */
public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when there are no arguments or no such name.
     *
     * @throws ClassCastException when the arguments are not a map
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // A JSONObject throws here, while Flutter's MethodCall reads it too.
        if (!(arguments instanceof Map)) {
            throw new ClassCastException("arguments of " + method + " are not a map");
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
