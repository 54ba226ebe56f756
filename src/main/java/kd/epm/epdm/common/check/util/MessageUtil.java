package kd.epm.epdm.common.check.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.MemoryStore;

/**
 * Notices to users: each is kept as a row of epml_notice {title, content, receivers, tag}, which the
 * users' message center shows.
 */
public class MessageUtil {

    public static void sendNoticeMessage(String title, String content, List<Long> receivers, String tag) {
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("title", title);
        notice.put("content", content);
        notice.put("receivers", receivers);
        notice.put("tag", tag);
        MemoryStore.save("epml_notice", notice);
    }
}
