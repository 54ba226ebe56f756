// Stand-in for the base module's account (kd.epm.epbs): a row of "epml_account" {number, name, accounttype}.
package kd.epm.epbs.business.check;

import kd.epm.epbs.common.check.AccountTypeEnum;

public class AccountInfo {

    private final String number;

    private final String name;

    private final AccountTypeEnum accountType;

    public AccountInfo(String number, String name, AccountTypeEnum accountType) {
        this.number = number;
        this.name = name;
        this.accountType = accountType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public AccountTypeEnum getAccountType() {
        return accountType;
    }
}
