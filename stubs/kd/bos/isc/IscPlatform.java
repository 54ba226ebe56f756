// Stand-in for the integration platform (kd.bos.isc), the host service that deploys and runs data flows and
// builds the catalogs of its resources: it records each request and answers with its status; nothing is
// collected here. A deployed flow is a row of "iscx_data_flow" {id (the id it was deployed under), number,
// type, request (JSON), enable}; a run of a flow is a data stream, a row of "iscx_data_stream" {id, number,
// data_flow, state (R running, S succeeded, F failed, X terminated), params (JSON), retries, starttime};
// notices pushed to it are rows of "iscx_notice"; a catalog of resources it builds is a row of "iscx_catalog"
// {number, name, remark, type, source_app, parent, long_number, priority}. Each request is reported as a line.
package kd.bos.isc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.HostLog;
import kd.bos.servicehelper.TimeServiceHelper;

public class IscPlatform {

    public static final String FLOW = "iscx_data_flow";

    public static final String STREAM = "iscx_data_stream";

    /**
     * Deploys (or deploys again) a flow from its request {source: {link}, target: {link}, ...}; the links
     * must be database links known here (isc_database_link). Answers {id, number, status}; the flow waits
     * disabled until enabled.
     */
    public static Map<String, Object> deploy(Long flowId, String number, String type, String request) {
        JSONObject definition = JSON.parseObject(request);
        for (String side : Arrays.asList("source", "target")) {
            JSONObject part = definition.getJSONObject(side);
            Object link = part == null ? null : part.get("link");
            if (link == null || MemoryStore.find("isc_database_link", link) == null) {
                HostLog.add("integration platform: deploy " + number + " refused: no " + side + " link");
                throw new KDBizException(String.format(ResManager.loadKDString("数据流%1$s的%2$s连接不存在。", "IscPlatform_1", "bos-isc"), number,
                        "source".equals(side) ? ResManager.loadKDString("来源", "IscPlatform_2", "bos-isc") : ResManager.loadKDString("目标", "IscPlatform_3", "bos-isc")));
            }
        }
        Map<String, Object> flow = new LinkedHashMap<>();
        flow.put("id", flowId);
        flow.put("number", number);
        flow.put("type", type);
        flow.put("request", request);
        flow.put("enable", false);
        MemoryStore.save(FLOW, flow);
        HostLog.add("integration platform: deploy " + number + " (" + type + "): deployed");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", flowId);
        answer.put("number", number);
        answer.put("status", "deployed");
        return answer;
    }

    /** Whether a flow is deployed under the id. */
    public static boolean isDeployed(Long flowId) {
        return MemoryStore.find(FLOW, flowId) != null;
    }

    /** Enables or disables a deployed flow; a flow not deployed is refused. */
    public static void setEnable(Long flowId, boolean enable) {
        Map<String, Object> flow = MemoryStore.find(FLOW, flowId);
        if (flow == null) {
            HostLog.add("integration platform: " + (enable ? "enable " : "disable ") + flowId + " refused: not deployed");
            throw new KDBizException(String.format(ResManager.loadKDString("数据流%s未部署。", "IscPlatform_4", "bos-isc"), flowId));
        }
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("id", flowId);
        change.put("enable", enable);
        MemoryStore.save(FLOW, change);
        HostLog.add("integration platform: " + (enable ? "enable " : "disable ") + flow.get("number") + ": done");
    }

    /** Starts a run of an enabled flow with the parameter values; answers the data stream's id, 0 when refused. */
    public static long start(Long flowId, Map<String, Object> params) {
        Map<String, Object> flow = MemoryStore.find(FLOW, flowId);
        if (flow == null || !Boolean.TRUE.equals(flow.get("enable"))) {
            HostLog.add("integration platform: start " + flowId + " refused: " + (flow == null ? "not deployed" : "disabled"));
            return 0L;
        }
        Map<String, Object> stream = new LinkedHashMap<>();
        stream.put("id", MemoryStore.newId());
        stream.put("number", flow.get("number") + "-" + stream.get("id"));
        stream.put("data_flow", flowId);
        stream.put("state", "R");
        stream.put("params", JSON.toJSONString(params));
        stream.put("retries", 0L);
        stream.put("starttime", TimeServiceHelper.now());
        MemoryStore.save(STREAM, stream);
        HostLog.add("integration platform: start " + flow.get("number") + ": stream " + stream.get("id") + " running");
        return (Long) stream.get("id");
    }

    /** Runs a stream that has ended (succeeded, failed or terminated) again; answers whether it does. */
    public static boolean retry(long streamId) {
        Map<String, Object> stream = MemoryStore.find(STREAM, streamId);
        boolean ended = stream != null && Arrays.asList("S", "F", "X").contains(stream.get("state"));
        if (ended) {
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("id", streamId);
            change.put("state", "R");
            change.put("retries", (stream.get("retries") == null ? 0L : (Long) stream.get("retries")) + 1);
            MemoryStore.save(STREAM, change);
        }
        HostLog.add("integration platform: retry stream " + streamId + ": " + (ended ? "running" : "refused"));
        return ended;
    }

    /** Terminates a running stream; answers whether it was running. */
    public static boolean terminate(long streamId) {
        Map<String, Object> stream = MemoryStore.find(STREAM, streamId);
        boolean running = stream != null && "R".equals(stream.get("state"));
        if (running) {
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("id", streamId);
            change.put("state", "X");
            MemoryStore.save(STREAM, change);
        }
        HostLog.add("integration platform: terminate stream " + streamId + ": " + (running ? "terminated" : "not running"));
        return running;
    }

    /**
     * Builds a catalog of resources (the service IscResourceBuildService): the catalog of the param's id
     * takes its name, remark and priority; without an id, a new catalog under the parent gets a number and
     * the long number of the parent's with it. Answers {id}.
     */
    public static Map<String, Object> buildIscxCatalog(Map<String, Object> param) {
        Object id = param.get("id");
        Map<String, Object> catalog = new LinkedHashMap<>();
        catalog.put("id", id);
        for (String key : Arrays.asList("name", "remark", "priority")) {
            catalog.put(key, param.get(key));
        }
        if (id == null) {
            Map<String, Object> parent = MemoryStore.find("iscx_catalog", param.get("parent"));
            long newId = MemoryStore.newId();
            catalog.put("id", newId);
            catalog.put("number", "C" + newId);
            catalog.put("type", param.get("type"));
            catalog.put("source_app", param.get("source_app"));
            catalog.put("parent", param.get("parent"));
            catalog.put("long_number", (parent == null ? "" : parent.get("long_number") + ".") + "C" + newId);
        }
        Object saved = MemoryStore.save("iscx_catalog", catalog);
        HostLog.add("integration platform: catalog " + saved + " built");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", saved);
        return answer;
    }

    /** Takes a notice definition (its receivers and text) in place of the one it had. */
    public static void updateNotice(Long noticeId, Map<String, Object> notice) {
        Map<String, Object> row = new LinkedHashMap<>(notice);
        row.put("id", noticeId);
        MemoryStore.save("iscx_notice", row);
        HostLog.add("integration platform: notice " + noticeId + " updated");
    }
}
