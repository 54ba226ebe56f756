package kd.epm.epdm.common.constant;

/**
 * The messages between the integrated model designer's page and its flow designer (a front-end
 * component): what the front end asks (RequestType) and what the page tells it (ResponseType).
 */
public class IntegratedModeConstants {

    public enum RequestType {
        EVENT_QUERY_TABLE_INFO, EVENT_SAVE, EVENT_PREVIEW_MODEL, EVENT_INIT, EVENT_TREE_INIT, EVENT_DEPLOY, EVENT_GET_VARIABLES, EVENT_CALC_FIELD, EVENT_F7
    }

    public enum ResponseType {
        DATA_INIT, DATA_SAVE, DATA_PREVIEW_MODEL, DATA_DEPLOY, DATA_GET_VARIABLES, DATA_TABLE_INFO, DATA_TREE_INIT
    }
}
