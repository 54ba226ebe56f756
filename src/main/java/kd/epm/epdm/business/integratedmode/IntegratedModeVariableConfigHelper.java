package kd.epm.epdm.business.integratedmode;

import kd.epm.epbs.common.util.D;

/** The source a variable depends on (a model and a dimension of the reporting app), kept as "modelId,dimensionId". */
public class IntegratedModeVariableConfigHelper {

    /** The source of the text; not valid unless it holds two ids. */
    public static DependenceParams getDependenceParams(String ids) {
        String[] parts = ids == null ? new String[0] : ids.split(",");
        return parts.length == 2 ? new DependenceParams(D.l(parts[0]), D.l(parts[1])) : new DependenceParams(0L, 0L);
    }

    public static String setDependenceId(DependenceParams params) {
        return params.getModelId() + "," + params.getDimensionId();
    }

    public static class DependenceParams {

        private final Long modelId;

        private final Long dimensionId;

        public DependenceParams(Long modelId, Long dimensionId) {
            this.modelId = modelId;
            this.dimensionId = dimensionId;
        }

        public Long getModelId() {
            return modelId;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public boolean isValid() {
            return modelId != null && modelId > 0 && dimensionId != null && dimensionId > 0;
        }
    }
}
