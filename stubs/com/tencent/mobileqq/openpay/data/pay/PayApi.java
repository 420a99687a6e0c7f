// Stand-in for the QQ wallet pay SDK (com.tencent.mobileqq.openpay, served by no registry here). QQ
// and its wallet are not on this machine and billing is not rebuilt: execApi answers every valid
// order as not paid, the way the wallet answers, with an intent to the app's callbackScheme that
// handleIntent reads back.
package com.tencent.mobileqq.openpay.data.pay;

import android.text.TextUtils;

public class PayApi {
    public String appId;
    public String serialNumber;
    public String callbackScheme;
    public String tokenId;
    public String pubAcc;
    public String pubAccHint;
    public String nonce;
    public long timeStamp;
    public String bargainorId;
    public String sig;
    public String sigType;

    /**
     * Everything the wallet needs is set; pubAcc and its hint may stay empty.
     */
    public boolean checkParams() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serialNumber)
                && !TextUtils.isEmpty(callbackScheme) && !TextUtils.isEmpty(tokenId)
                && !TextUtils.isEmpty(nonce) && timeStamp > 0 && !TextUtils.isEmpty(bargainorId)
                && !TextUtils.isEmpty(sig) && !TextUtils.isEmpty(sigType);
    }
}
