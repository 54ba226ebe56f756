package kd.epm.epdm.formplugin.dimgroup;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 维度组成员设置
 */
public class DimGroupSettingPlugin extends AbstractBaseFormPlugin {

}
