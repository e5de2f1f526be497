package devices.k21;

/** One group of K21 commands. */
public interface K21Module {
    /** The answer to command (cmd[0], cmd[1]) with its data, or null when the command is not this module's. */
    K21Answer answer(byte[] cmd, byte[] data) throws Exception;
}
