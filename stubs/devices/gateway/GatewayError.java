package devices.gateway;

/**
 * A refusal of the gateway stand-in: the method's answer is the gateway's error form with this
 * message ("false|message" for XML methods, the service's error JSON for JSON services).
 */
final class GatewayError extends Exception {

    GatewayError(String message) {
        super(message);
    }
}
