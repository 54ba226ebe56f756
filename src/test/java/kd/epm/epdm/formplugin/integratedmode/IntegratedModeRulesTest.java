package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.integratedmode.IMColumn;
import kd.epm.epdm.common.integratedmode.UiData;
import kd.epm.epdm.formplugin.RunnerTestSupport;
import org.junit.Test;

/**
 * The rules a combined model's design is read by: its inputs joined on the end node's conditions, its
 * output names, and what refuses a design.
 */
public class IntegratedModeRulesTest {

    @Test
    public void designJoinsItsInputsAndGivesOutTheCheckedFieldsUnderTheirNames() throws Exception {
        RunnerTestSupport.openOn("examples/analytics.json", "--form", "epdm_im_design");
        UiData data = IntegratedModeHelper.getUiData(9703L);
        EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> page = IntegratedModeHelper.query(data, null, 2, 2);
        assertEquals("[fnumber, forg, famount, region]", page.getData().item1.stream().map(IMColumn::getNumber).collect(Collectors.toList()).toString());
        assertEquals("[S003, S004]", page.getData().item2.stream().map(row -> row.get("fnumber")).collect(Collectors.toList()).toString());
        data.getFlowNodes().get(2).getJoinOn().put("1.fnope", "2.fcode");
        assertEquals("数据表中没有字段：fnope。", IntegratedModeHelper.query(data, null, 2, 1).getMessage());
        data.getFlowEdges().clear();
        assertEquals("末端输出节点未配置。", IntegratedModeHelper.query(data, null, 2, 1).getMessage());
    }
}
