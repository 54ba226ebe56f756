// Stand-in for the host platform's filter compare operators (kd.bos).
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";

    public static final String in = "in";
}
