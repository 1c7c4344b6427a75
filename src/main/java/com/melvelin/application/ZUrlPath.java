/*
 * Collects server endpoint paths as string constants. All but the last are relative paths grouped
 * under the common/, api/ and wxpay/ prefixes. URL_LOGIN_SXTYKJ_CN is a complete absolute URL.
 */
package com.melvelin.application;

public class ZUrlPath {
    /**
     * Only these two use the common/ prefix; URL_login holds the same path as the path part of the
     * absolute login URL at the end.
     */
    public static final String URL_SaveAndroidLogcat = "common/saveAndroidLogcat.do";
    public static final String URL_login = "common/userLoginEncrypt.do";
    /**
     * Every api/ value is the constant's name after URL_ with .do appended; for example,
     * URL_seckillOrder maps to api/seckillOrder.do.
     */
    public static final String URL_changePassword = "api/changePassword.do";
    public static final String URL_changeUserInfo = "api/changeUserInfo.do";
    public static final String URL_getUserInfo = "api/getUserInfo.do";
    public static final String URL_getUserPostion = "api/getUserPostion.do";
    public static final String URL_getUserPttStatus = "api/getUserPttStatus.do";
    public static final String URL_pullBlackPassenger = "api/pullBlackPassenger.do";
    public static final String URL_resetUserPosition = "api/resetUserPosition.do";
    public static final String URL_getOrderDistance = "api/getOrderDistance.do";
    public static final String URL_seckillOrder = "api/seckillOrder.do";
    public static final String URL_seckillOrderHistory = "api/seckillOrderHistory.do";
    public static final String URL_getMyLastFinishOrderDetail = "api/getMyLastFinishOrderDetail.do";
    public static final String URL_rewardPromote = "api/rewardPromote.do";
    public static final String URL_getRewardPromoteInfo = "api/getRewardPromoteInfo.do";
    public static final String URL_getFinishOrderDetail = "api/getFinishOrderDetail.do";
    public static final String URL_downloadAllPoint = "api/downloadAllPoint.do";

    /**
     * The getAdapter... endpoints sit together here, apart from the single-action api/ calls
     * above, and the same naming pattern holds for them.
     */
    public static final String URL_getAdapterMapHome = "api/getAdapterMapHome.do";
    public static final String URL_getAdapterMyOrder = "api/getAdapterMyOrder.do";
    public static final String URL_getAdapterHistoryOrder = "api/getAdapterHistoryOrder.do";
    public static final String URL_getAdapterInstitution = "api/getAdapterInstitution.do";
    public static final String URL_getAdapterDespire = "api/getAdapterDespire.do";
    public static final String URL_getAdapterMyDespire = "api/getAdapterMyDespire.do";
    public static final String URL_getDespireDetail = "api/getDespireDetail.do";
    public static final String URL_despireUser = "api/despireUser.do";
    public static final String URL_uploadUserCertificates = "api/uploadUserCertificates.do";
    public static final String URL_getAdapterUserBill = "api/getAdapterUserBill.do";
    public static final String URL_getAdapterContactsAll = "api/getAdapterContactsAll.do";
    public static final String URL_getAdapterTalkIe = "api/getAdapterTalkIe.do";
    public static final String URL_sendTalkIeMessage = "api/sendTalkIeMessage.do";

    /**
     * Payment endpoints sit under wxpay/; the Type1 and Type2 start calls come in two forms, a
     * plain one here and a Native one below.
     */
    public static final String URL_wxpayCheckIsCanCharge = "wxpay/wxpayCheckIsCanCharge.do";
    public static final String URL_wxpayOrderPayStartType1 = "wxpay/wxpayOrderPayStartType1.do";
    public static final String URL_wxpayOrderPayStartType2 = "wxpay/wxpayOrderPayStartType2.do";


    public static final String URL_wxpayOrderPayNativeStartType1 = "wxpay/wxpayOrderPayNativeStartType1.do";
    public static final String URL_wxpayOrderPayNativeStartType2 = "wxpay/wxpayOrderPayNativeStartType2.do";

    /**
     * Unlike every other entry, this one includes a scheme and host, so it can be used as a full
     * address on its own; its path part equals URL_login.
     */
    public static final String URL_LOGIN_SXTYKJ_CN = "http://login.service.example/common/userLoginEncrypt.do";
}
