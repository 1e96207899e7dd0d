// Stand-in for the SmartFoxServer 2X client error texts (sfs2x.client.util.SFSErrorCodes): String.format templates by code.
package sfs2x.client.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SFSErrorCodes {
    private static final Map<Short, String> templates = new ConcurrentHashMap<>();

    public static void setErrorMessage(short code, String template) {
        templates.put(code, template);
    }

    public static String getErrorMessage(short code, Object... args) {
        String template = templates.get(code);
        // A code with no template set gives "Error " plus the code; the library ships a text for
        // each of its codes.
        return template == null ? "Error " + code : String.format(template, args);
    }
}
