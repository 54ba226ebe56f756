package kd.epm.epdm.business.di.ctx;

import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;

/**
 * The strategy of each type of mapping: a simple mapping has a simple sheet (M), a combined one a sheet
 * of groups (C1), a special one a cross sheet (C2).
 */
public class DimMappingTypeStrategyFactory {

    public static DimMappingTypeStrategy getInstance(String mapType) {
        DimMappTypeEnum type = DimMappTypeEnum.getByCode(mapType);
        if (type == DimMappTypeEnum.COMBO) {
            return new DimMappingTypeStrategy(MemAndComVO.VOEnum.C1);
        }
        if (type == DimMappTypeEnum.SPECIAL) {
            return new DimMappingTypeStrategy(MemAndComVO.VOEnum.C2);
        }
        return new DimMappingTypeStrategy(MemAndComVO.VOEnum.M);
    }
}
