// Stand-in for the base module's kinds of change an import makes to a model's members (kd.epm.epbs).
package kd.epm.epbs.business.model.view.context;

public enum MemberOperEnum {
    ADD
}
