// Stand-in for the host platform's form plug-in contract (kd.bos): the events the host sends a plug-in,
// in the order of a form's life.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {

    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);

    void preOpenForm(PreOpenFormEventArgs e);

    /** The host asks for the form's entity type; a plug-in may give another. */
    void getEntityType(GetEntityTypeEventArgs e);

    /** The host makes the new data of the page; a plug-in may give its own. */
    default void createNewData(BizDataEventArgs e) {
    }

    /** The host asks for a control its metadata does not hold; a plug-in may make it. */
    default void onGetControl(OnGetControlArgs e) {
    }

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void closedCallBack(ClosedCallBackEvent event);

    void confirmCallBack(MessageBoxClosedEvent event);

    /** The page is about to close; a plug-in may keep it open. */
    default void beforeClosed(BeforeClosedEvent e) {
    }

    void clientCallBack(ClientCallBackEvent event);
}
