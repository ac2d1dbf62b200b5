/*
 * Builds the state maps sent to the app, keeping the pairs' order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    public static Map of(ParamPair... pairs) {
        Map map = new LinkedHashMap();
        for (ParamPair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
