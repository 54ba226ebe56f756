// Stand-in for the host platform's spreadsheet action service (kd.bos): a page with a spreadsheet
// registers it (IFormView.addService); the spreadsheet control hands it each action the browser posts.
package kd.bos.form.spread.event;

import kd.bos.form.spread.SpreadPostDataInfo;

public interface ISpreadAction {

    void doAction(String action, SpreadPostDataInfo data);
}
