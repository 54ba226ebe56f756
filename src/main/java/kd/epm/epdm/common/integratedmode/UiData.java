package kd.epm.epdm.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * The design of an integrated model as its flow designer keeps it: number and name, the model and domain
 * of the reporting app it is bound to ("0" when none), its nodes and the edges joining them (source
 * feeds target).
 */
public class UiData {

    private String number;
    private String name;
    private String modelId;
    private String domainId;
    private List<FlowNodeSerialize> flowNodes = new ArrayList<>();
    private List<FlowEdge> flowEdges = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public List<FlowNodeSerialize> getFlowNodes() {
        return flowNodes;
    }

    public void setFlowNodes(List<FlowNodeSerialize> flowNodes) {
        this.flowNodes = flowNodes == null ? new ArrayList<>() : flowNodes;
    }

    public List<FlowEdge> getFlowEdges() {
        return flowEdges;
    }

    public void setFlowEdges(List<FlowEdge> flowEdges) {
        this.flowEdges = flowEdges == null ? new ArrayList<>() : flowEdges;
    }
}
