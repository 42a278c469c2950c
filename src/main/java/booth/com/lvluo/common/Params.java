/*
 * Chainable builder for request parameters: each add stores one entry in a single HashMap and
 * returns this. U converts getMap into a JSONObject. Adding the same name twice keeps only the
 * last value.
 */
package booth.com.lvluo.common;

import java.util.HashMap;
import java.util.Map;

public class Params {
    private Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        // Returns the live map, so any change a caller makes to it shows up in later requests
        // built from this object.
        return this.map;
    }

    public Params add(String name, String value) {
        this.map.put(name, value);
        return this;
    }

    public Params add(String name, int value) {
        this.map.put(name, value);
        return this;
    }

    public Params add(String name, double value) {
        this.map.put(name, value);
        return this;
    }

    public Params add(String name, Object value) {
        this.map.put(name, value);
        return this;
    }
}
