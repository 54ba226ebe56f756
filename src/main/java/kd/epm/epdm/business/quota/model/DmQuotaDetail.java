package kd.epm.epdm.business.quota.model;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * What a data model quota computes: the model (its node of the data model tree), the aggregation and its
 * expression over the model's fields, the fields it is grouped by, its filters ({field, compare, value,
 * union}) and its number format.
 */
public class DmQuotaDetail {

    private TreeNode dmTreeNode;

    private String gmethod;

    private Long databaselink;

    private String expression;

    private NumericFormat numericFormat;

    private List<Map<String, Object>> filterList;

    private List<DmQuotaEntryDetail> detailList;

    public TreeNode getDmTreeNode() {
        return dmTreeNode;
    }

    public void setDmTreeNode(TreeNode dmTreeNode) {
        this.dmTreeNode = dmTreeNode;
    }

    public String getGmethod() {
        return gmethod;
    }

    public void setGmethod(String gmethod) {
        this.gmethod = gmethod;
    }

    public Long getDatabaselink() {
        return databaselink;
    }

    public void setDatabaselink(Long databaselink) {
        this.databaselink = databaselink;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public NumericFormat getNumericFormat() {
        return numericFormat;
    }

    public void setNumericFormat(NumericFormat numericFormat) {
        this.numericFormat = numericFormat;
    }

    public List<Map<String, Object>> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<Map<String, Object>> filterList) {
        this.filterList = filterList;
    }

    public List<DmQuotaEntryDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<DmQuotaEntryDetail> detailList) {
        this.detailList = detailList;
    }
}
