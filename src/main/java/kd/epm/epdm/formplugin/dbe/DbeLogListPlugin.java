/*
 * Extends a log list with task-name and job-name text columns. A custom data provider, for each
 * page it loads, queries the names for the task and job ids on that page into two maps.
 * packageData then formats each cell of the two columns from those maps. Both maps are null until
 * the first page with ids loads, and each is replaced only when its id set is non-empty.
 */
package kd.epm.epdm.formplugin.dbe;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeJobEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeLogEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeTaskEnum;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class DbeLogListPlugin extends AbstractBaseListPlugin {

    /**
     * Both maps hold id-to-name entries for the most recently loaded page; packageData reads them,
     * and the data provider writes them.
     */
    private Map<Long, String> taskNameMap;
    private Map<Long, String> jobNameMap;

    public DbeLogListPlugin() {
        super();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        args.addListColumn(BillListUtil.createDynamicTextListColumn("taskname", ResManager.loadKDString("任务头名称", "DbeLogListPlugin_1",
                "epm-epml-formplugin", new Object[0])));
        args.addListColumn(BillListUtil.createDynamicTextListColumn("jobname", ResManager.loadKDString("任务名称", "DbeLogListPlugin_2",
                "epm-epml-formplugin", new Object[0])));


    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject dyObject = e.getRowData();

        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        // 任务头名称
        String fieldKey = column.getFieldKey();
        // The null check covers packaging before any lookup; an id missing from the map formats as
        // null.
        if ("taskname".equals(fieldKey) && null != taskNameMap) {
            e.setFormatValue(taskNameMap.get(dyObject.getLong("task")));
        }
        // 任务名称
        if ("jobname".equals(fieldKey) && null != jobNameMap) {
            e.setFormatValue(jobNameMap.get(dyObject.getLong("job")));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Overriding getData runs the name lookups when a page is fetched, before that page's rows
        // are packaged.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // 批量查询当前页的任务头、任务名称
                Set<Long> taskIds = data.stream().map(e -> e.getLong(EpdmDbeLogEnum.task.s())).collect(Collectors.toSet());
                Set<Long> jobIds = data.stream().map(e -> e.getLong(EpdmDbeLogEnum.job.s())).collect(Collectors.toSet());

                if (CollectionUtils.isNotEmpty(taskIds)) {
                    DynamicObjectCollection taskList = QueryServiceHelper.query(EpdmDbeTaskEnum.getFormId(),
                            "id,name", new QFilter("id", "in", taskIds).toArray());
                    // Replaces the whole map with this page's names; if a page has no ids, the
                    // previous page's map is kept.
                    taskNameMap = taskList.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
                }

                if (CollectionUtils.isNotEmpty(jobIds)) {
                    DynamicObjectCollection jobList = QueryServiceHelper.query(EpdmDbeJobEnum.getFormId(),
                            "id,name", new QFilter("id", "in", jobIds).toArray());
                    // Same as the task names: one query per page for all job ids on the page.
                    jobNameMap = jobList.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
                }
                return data;
            }
        });

    }



}
