// Stand-in for the base module's number rule (kd.epm.epbs): a number is required and is made of
// letters, digits, "_", "-" and "."; otherwise a tip says why.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class NumberRuleUtils {

    private static final ThreadLocal<String> MESSAGE = new ThreadLocal<>();

    /** Whether the number keeps the rule; getMessage then says why not. */
    public static boolean checkNumber(String number) {
        String text = D.s(number).trim();
        MESSAGE.set(text.isEmpty() ? ResManager.loadKDString("请填写编码。", "NumberRuleUtils_1", "epm-epbs-common")
                : ResManager.loadKDString("编码只能包含字母、数字、下划线、中划线和点。", "NumberRuleUtils_2", "epm-epbs-common"));
        return !text.isEmpty() && text.matches("[A-Za-z0-9_.\\-]+");
    }

    /** Whether the number keeps the rule and matches the pattern; getMessage then says why not. */
    public static boolean checkNumber(String number, String regEx) {
        String text = D.s(number).trim();
        MESSAGE.set(text.isEmpty() ? ResManager.loadKDString("请填写编码。", "NumberRuleUtils_1", "epm-epbs-common")
                : ResManager.loadKDString("编码格式不正确。", "NumberRuleUtils_3", "epm-epbs-common"));
        return !text.isEmpty() && text.matches(regEx);
    }

    /** Why the last number checked does not keep the rule. */
    public static String getMessage() {
        return MESSAGE.get();
    }

    public static boolean checkNumber(IFormView view) {
        String number = D.s(view.getModel().getValue("number")).trim();
        if (number.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请填写编码。", "NumberRuleUtils_1", "epm-epbs-common"));
            return false;
        }
        if (!number.matches("[A-Za-z0-9_.\\-]+")) {
            view.showTipNotification(ResManager.loadKDString("编码只能包含字母、数字、下划线、中划线和点。", "NumberRuleUtils_2", "epm-epbs-common"));
            return false;
        }
        return true;
    }
}
