// Stand-in for the QQ wallet pay SDK (com.tencent.mobileqq.openpay, served by no registry here). QQ
// and its wallet are not on this machine and billing is not rebuilt: execApi answers every valid
// order as not paid, the way the wallet answers, with an intent to the app's callbackScheme that
// handleIntent reads back.
package com.tencent.mobileqq.openpay.data.base;

public class BaseResponse {
    public int retCode = -1;
    public String retMsg;

    public boolean isSuccess() {
        return retCode == 0;
    }
}
