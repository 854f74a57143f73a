/*
 * Maps error codes to message templates. getMessage formats the template with args, or falls back
 * to "Error " plus the code for codes not listed.
 */
package bee.tool.err;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误码及其信息
 */
public class BeeCode {
    private static final Map<Integer, String> messages = new HashMap<>();

    static {
        messages.put(404, "Resource not found: %s");
        messages.put(200007, "Request blocked by flow control.");
    }

    public static String getMessage(int code, Object... args){
        return String.format(messages.getOrDefault(code, "Error " + code), args);
    }
}
