/*
 * Runs the import result dialog. On data creation it puts the passed "title" parameter into the
 * title label and hides the "buttonap" button when "isAllSuccess" is true. Clicking that button
 * opens the import detail view with the passed "detail" text. These three custom parameters are
 * set by the import start form before it shows this dialog.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;

public class DIMembMapImpTipsPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, clicks on the detail button would never reach click() below.
		this.addClickListeners("buttonap");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String title = (String) formShowParameter.getCustomParam("title");
		Label control = (Label) this.getControl("title");
		control.setText(title);
		boolean isAllSuccess = (Boolean) formShowParameter.getCustomParam("isAllSuccess");
		if(isAllSuccess) {
			this.getView().setVisible(false, "buttonap");
		}
	}
	
	@Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if("buttonap".equals(key)) {
        	DIMemberMapHelper.get().openImportDetal(this.getView(), (String) this.getView().getFormShowParameter().getCustomParam("detail"));
        }
        
    }
	
}
