/*
 * Wraps a JSON object as a flat map by serializing it to text and reading that back with Jackson.
 * Its typed getters first turn the stored value into a String and then parse it. A missing key and
 * a JSON null both give null, and a value that does not parse throws NumberFormatException.
 */
package booth.com.lvluo.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class D {
    private Map<String, Object> map;

    public D(JSONObject data) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // Nested objects and arrays become Java maps and lists, and getStr returns their toString
        // form.
        map = objectMapper.readValue(data.toString(), HashMap.class);
        if (map == null) {
            throw new Exception("data not parsed in D!");
        }
    }

    public String getStr(String name) {
        if (map.get(name) == null) {
            return null;
        } else {
            return map.get(name).toString();
        }
    }

    public Integer getInt(String name) {
        if (getStr(name) == null)
            return null;
        else
            return Integer.valueOf(getStr(name));

    }

    public Double getDouble(String name) {
        if (getStr(name) == null)
            return null;
        else
            return Double.valueOf(getStr(name));
    }

    public Float getFloat(String name) {
        if (getStr(name) == null)
            return null;
        else
            return Float.valueOf(getStr(name));
    }
}
