package kd.epm.epdm.common.check.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Notices to users: each is kept as a row of epml_notice {title, content, receivers, tag}, which the
 * users' message center shows.
 */
public class MessageUtil {

    public static void sendNoticeMessage(String title, String content, List<Long> receivers, String tag) {
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("epml_notice");
        notice.set("title", title);
        notice.set("content", content);
        notice.set("receivers", receivers);
        notice.set("tag", tag);
        SaveServiceHelper.save(new DynamicObject[]{notice});
    }
}
