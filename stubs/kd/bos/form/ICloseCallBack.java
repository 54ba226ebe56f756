// Stand-in for the host platform's contract of an object a closing form calls back (kd.bos).
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent event);
}
