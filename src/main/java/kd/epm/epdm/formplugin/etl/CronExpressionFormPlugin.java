/*
 * Edits a Quartz cron expression as six separate form fields and returns the rebuilt expression to
 * the calling form. On opening, a valid cron_expr parameter is split into second, minute, hour,
 * day, month and week. Every property change re-renders a text preview of up to 20 upcoming fire
 * times, bounded by the start_time and end_time parameters. After an operation, the fields are
 * joined back together, validated, and sent to the parent along with the original custom
 * parameters.
 */
package kd.epm.epdm.formplugin.etl;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.formplugin.etl.util.DataFlowTriggerUtil;

import org.quartz.CronExpression;

public class CronExpressionFormPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 构建界面元素
        String cron = (String) this.getView().getFormShowParameter().getCustomParam("cron_expr");
        // Empty or invalid expressions are not split, so the fields keep their defaults and the
        // preview reflects those.
        if (!StringUtils.isEmpty(cron) && CronExpression.isValidExpression(cron)) {
            // Runs of spaces are collapsed so that each token maps to one field: "0  0 12 * * ?"
            // becomes six tokens. A seventh year token, if present, is not copied into any field.
            String[] split = cron.replaceAll(" {2,}", " ").split(" ");
            this.getModel().setValue("second", split[0]);
            this.getModel().setValue("minute", split[1]);
            this.getModel().setValue("hour", split[2]);
            this.getModel().setValue("day", split[3]);
            this.getModel().setValue("month", split[4]);
            this.getModel().setValue("week", split[5]);
        }

        // 输出最近计划
        showRecent20Plans();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // 将cron表达式返回
        Map<String, Object> params = this.getView()
            .getFormShowParameter().getCustomParams();
        // buildCron throws on an invalid expression, so in that case nothing is returned to the
        // parent. Otherwise the parent gets every original custom parameter, with cron_expr
        // replaced.
        params.put("cron_expr", this.buildCron());
        this.getView().returnDataToParent(params);
    }

    private String buildCron() {
        String cronExpression = getExpression();
        if (CronExpression.isValidExpression(cronExpression)) {
            return cronExpression;
        } else {
            throw new KDBizException(ResManager.loadKDString("表格内填写内容解析的cron表达式非法，无法返回cron表达式。", "CronExpressionFormPlugin_1", "epm-epml-formplugin", new Object[0]));
        }
    }

    private String getExpression() {
        // Fields are joined with single spaces in Quartz order; an unset field concatenates as
        // "null", which fails validation.
        return this.getModel().getValue("second") + " "
            + this.getModel().getValue("minute") + " "
            + this.getModel().getValue("hour") + " "
            + this.getModel().getValue("day") + " "
            + this.getModel().getValue("month") + " "
            + this.getModel().getValue("week");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any field edit rebuilds the preview from the current field values, so it always reflects
        // the form as it is.
        showRecent20Plans();
    }

    private void showRecent20Plans() {
        String expression = getExpression();
        // The preview window bounds come from the start_time and end_time custom parameters passed
        // in by the calling form.
        Timestamp startTime = D.t(this.getView().getFormShowParameter().getCustomParam("start_time"));
        Timestamp endTime = D.t(this.getView().getFormShowParameter().getCustomParam("end_time"));

        CodeEdit codeEdit = this.getView().getControl("desc");
        // The preview text goes into the desc code-edit control, limited to the next 20 planned
        // runs.
        codeEdit.setText(DataFlowTriggerUtil.getRecentTopPlansDesc(startTime, endTime, expression, 20));
    }
}
