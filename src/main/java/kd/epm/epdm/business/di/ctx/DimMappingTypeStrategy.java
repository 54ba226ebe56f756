package kd.epm.epdm.business.di.ctx;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

/**
 * What a type of mapping makes of a member map's range: its kind of sheet, the target's chosen fields
 * and the range's source fields (the target's own for the public range) as the sheet's dimensions.
 * A chosen field its model no longer has throws IllegalAccessError: the map must be opened again.
 */
public class DimMappingTypeStrategy {

    private final MemAndComVO.VOEnum type;

    public DimMappingTypeStrategy(MemAndComVO.VOEnum type) {
        this.type = type;
    }

    /** The sheet of the member map's range (its fields' names built). */
    public MemAndComVO generateMemAndComVO(MemberMap memberMap) {
        SrcRange range = memberMap.getSrcRange();
        MemAndComVO vo = new MemAndComVO(type, range == null ? 0L : range.getId(), memberMap);
        ModelInfo target = memberMap.getTarModel();
        addNodes(vo.getTargetPro(), target);
        ModelInfo source = range == null || range.getSrcmodel() == null || range.getSrcmodel().getModelid() == 0L ? target : range.getSrcmodel();
        addNodes(vo.getSourcePro(), source);
        return vo;
    }

    private void addNodes(List<MemAndComVO.Node> nodes, ModelInfo model) {
        List<String> fields = model.getFields();
        for (String field : fields) {
            if ("$metric$".equals(field)) {
                continue;
            }
            FieldInfo info = model.getFieldInfos().stream().filter(f -> f.getNumber().equals(field)).findFirst().orElse(null);
            if (info == null) {
                throw new IllegalAccessError(String.format(ResManager.loadKDString("数据模型%1$s没有字段%2$s。", "DimMappingTypeStrategy_1", "epm-epml-business"), model.getModelid(), field));
            }
            nodes.add(new MemAndComVO.Node(info.getId(), info.getNumber(), info.getName(), modelNumber(model.getModelid())));
        }
    }

    private static String modelNumber(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "number", new QFilter("id", "=", modelId).toArray());
        return model == null ? String.valueOf(modelId) : model.getString("number");
    }
}
