// Stand-in for the host platform's custom control (kd.bos): a front-end component (here the flow designer)
// the plug-in sends data to; what it is sent is reported, as JSON.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.runner.HostLog;

public class CustomControl extends Control {

    public void setData(Object data) {
        HostLog.add(getKey() + " receives " + JSON.toJSONString(data));
    }
}
