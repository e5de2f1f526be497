package devices.k21;

/** The K21's answer to one command: response code ("00" = OK) and the data it returns. */
public final class K21Answer {
    public final String respCode;
    public final byte[] data;

    public K21Answer(String respCode, byte[] data) {
        this.respCode = respCode;
        this.data = data == null ? new byte[0] : data;
    }

    public static K21Answer ok(byte[] data) {
        return new K21Answer("00", data);
    }

    public static K21Answer error(String respCode) {
        return new K21Answer(respCode, new byte[0]);
    }
}
