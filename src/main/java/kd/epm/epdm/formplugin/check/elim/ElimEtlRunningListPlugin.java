/*
 * Extends the ETL running list so that the pushentrieslog column shows the process log for each
 * row's deployid.id. Before the rows are packaged, it queries epml_elttaskprocess_e for the billno
 * values that match the page's deployid.id values. It builds a billno-to-log map, keeps it in
 * deployMap, and reads it as each pushentrieslog cell is formatted.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.formplugin.etl.EtlRunningListPlugin;

public class ElimEtlRunningListPlugin extends EtlRunningListPlugin {
    private Map<String, String> deployMap;

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // 按部署单号汇总日志，单条日志最多取前1000个字符
        deployMap = ThreadCache.get("deployMap", () -> QueryServiceHelper.query("epml_elttaskprocess_e", "log,billno",
                new QFBuilder("billno", "in", e.getPageData().stream().map(p -> p.getString("deployid.id")).toArray()).toArray())
                .stream().collect(Collectors.toMap(p->p.getString("billno"),
                        p -> {
                            String log = p.getString("log");
                            // A null log becomes an empty string because Collectors.toMap rejects
                            // null values. Entries that share a billno are concatenated, so a
                            // combined log can exceed 1000 characters.
                            log = log == null ? "" : log;
                            return log.length() > 1000 ? log.substring(0, 1000) : log;
                        }, (p1, p2)-> p1 + p2)));
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // A null deployMap skips formatting, which leaves the parent's value in place.
        if ("pushentrieslog".equals(e.getColKey()) && deployMap != null) {
            e.setFormatValue(deployMap.get(e.getRowData().getString("deployid.id")));
        }
    }
}
