/*
 * Template for SMS providers. sendSms rejects a blank message or mobile, then asks the subclass's
 * validateMessage, and only then calls its sendSmsImpl. It returns the failure code whenever a
 * check fails. A static signature, read once at class load, is shared by every subclass.
 */
package com.talvefen.base.sms;

import com.talvefen.base.config.ConfigureFile;
import com.talvefen.base.constant.ConfigConstantBase;
import com.talvefen.base.constant.ISmsConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class SmsAbstractClient {

    protected final Logger logger = Logger.getLogger(getClass());
    /**
     * Set once in the static block; the fixed fallback signature is used only when
     * ConfigureFile.getInstance() returns null, otherwise it takes whatever getProperty returns
     * for the key.
     */
    protected static String signature;

    static {
        ConfigureFile configureFile = ConfigureFile.getInstance();
        if (configureFile == null) {
            signature = "【星河科技】";
        } else {
            signature = configureFile.getProperty(ConfigConstantBase.SMS_SIGNATURE);
        }
    }

    /**
     * 发送短信的统一方法，调用抽象方法实现实际的发送逻辑
     *
     * @param message 要发送的短信
     * @param mobile  要发送的手机号
     * @return 结果码
     */
    int sendSms(String message, String mobile) {
        // The conditions short-circuit left to right, so validateMessage and sendSmsImpl are never
        // reached for a blank message or mobile; the result is logged in every case.
        int result = ISmsConstants.RESPONSE_CODE_FAILURE;
        if (StringUtils.isNotBlank(message) && StringUtils.isNotBlank(mobile)
                && validateMessage(message)) {
            result = sendSmsImpl(message, mobile);
        }
        logger.debug("send sms " + message + " to mobile " + mobile + " result is " + result);
        return result;
    }

    /**
     * 验证短信的内容是否符合规定，例如关键字检测，签名检测等，由子类实现具体的逻辑
     *
     * @param message 要检测的短信内容
     * @return true 验证通过，false 验证不通过
     */
    abstract boolean validateMessage(String message);

    /**
     * 真实的发送短信方法，由子类实现，屏蔽实现差异
     *
     * @param message 要发送的短信
     * @param mobile  要发送的手机号
     * @return 结果码
     */
    abstract int sendSmsImpl(String message, String mobile);
}
