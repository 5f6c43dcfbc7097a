// Stand-in for the host platform: writes values as JSON for logs (data entities and filters as their text).
package kd.bos.dataentity.serialization;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value instanceof Object[]
                ? Arrays.stream((Object[]) value).map(String::valueOf).collect(Collectors.toList()) : String.valueOf(value));
    }
}
