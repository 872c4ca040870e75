package com.velrotra.alipay;

/**
 * Description: 支付宝支付回调接口
 */

public interface AlipayCallBack {
    /**
     * @Desc Callback for alipay，回调支付的相关信息，提供给H5
     * @Return String payResult
     */

    String payCallBack();
}
