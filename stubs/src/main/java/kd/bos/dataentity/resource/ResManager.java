// Stand-in for the host platform: resource texts; this stand-in has one language, so the text given is
// the text shown, formatted with its arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
