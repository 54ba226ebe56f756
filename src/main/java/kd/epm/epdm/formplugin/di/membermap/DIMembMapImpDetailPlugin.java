/*
 * Copies the "detail" custom parameter passed in by the opening form into the "text" field when
 * the form's data is created.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DIMembMapImpDetailPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		getModel().setValue("text", getView().getFormShowParameter().getCustomParam("detail"));
	}

}
