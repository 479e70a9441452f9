// Stand-in for Huawei's HMS push message (not served by any registry): a data message is a map
// of strings.
package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> m_data;

    /**
     * Built from a map here, which it copies; the HMS RemoteMessage is built from a Bundle.
     */
    public RemoteMessage(Map<String, String> data) { m_data = new HashMap<>(data); }

    public Map<String, String> getDataOfMap() { return m_data; }
}
