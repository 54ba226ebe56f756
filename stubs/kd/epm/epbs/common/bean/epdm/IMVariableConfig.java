// Stand-in for the base module's variable of an integrated model's storage scheme (kd.epm.epbs): number,
// name, type (preset or custom), enabled, how its value is had (computed, or dimension members), the value
// and a description.
package kd.epm.epbs.common.bean.epdm;

import kd.epm.epbs.common.enums.epdm.IMVariableConfigTypeEnum;
import kd.epm.epbs.common.enums.epdm.IMVariableTypeEnum;

public class IMVariableConfig {

    private String number;

    private String name;

    private IMVariableTypeEnum type;

    private boolean enabled;

    private IMVariableConfigTypeEnum configType;

    private IMVariableConfigValue value;

    private String description;

    public IMVariableConfig() {
    }

    public IMVariableConfig(String number, String name, IMVariableTypeEnum type, boolean enabled, IMVariableConfigTypeEnum configType,
                            IMVariableConfigValue value, String description) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.enabled = enabled;
        this.configType = configType;
        this.value = value;
        this.description = description;
    }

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

    public IMVariableTypeEnum getType() {
        return type;
    }

    public void setType(IMVariableTypeEnum type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public IMVariableConfigTypeEnum getConfigType() {
        return configType;
    }

    public void setConfigType(IMVariableConfigTypeEnum configType) {
        this.configType = configType;
    }

    public IMVariableConfigValue getValue() {
        return value;
    }

    public void setValue(IMVariableConfigValue value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
