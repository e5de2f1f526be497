// Stand-in for the GPIO service of the terminal's SmartPosApi service app, which can't be had here.
package devices.smartpos;

import com.evretec.smartposapi.apiservice.terminal.IGpio;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GPIO lines: keeps the level set on each pin (lines start low). A set answers 0,
 * or -1 for a level other than 0 or 1.
 */
public class GpioPins extends IGpio.Stub {

    private final Map<Integer, Integer> levels = new HashMap<>();

    @Override
    public synchronized int setGpioValue(int gpio, int value) {
        if (value != 0 && value != 1) {
            return -1;
        }
        levels.put(gpio, value);
        return 0;
    }

    @Override
    public synchronized int getGpioValue(int gpio) {
        Integer level = levels.get(gpio);
        return level == null ? 0 : level;
    }
}
