/*
 * Sends a text message through an HTTP GET to the MeiLian service, implementing the two hooks that
 * SmsAbstractClient.sendSms calls after its blank checks. The shared signature is appended to the
 * text, and the text is URL-encoded as GBK. It is then added, with the mobile number, to a base
 * URL built from the configured host. The reply counts as success only if it contains the word
 * "success". validateMessage accepts every message.
 */
package com.talvefen.base.sms;

import com.talvefen.base.config.ConfigureFile;
import com.talvefen.base.constant.ISmsConstants;
import com.talvefen.base.web.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * 梅联短信发送，底层调用HTTP接口实现短信发送
 */
public class MeiLianSmsServiceImpl extends SmsAbstractClient {
    //梅联短信接口地址的配置项
    private final static String URL_CONFIG = "sms.meilian.url";
    //apikey，用户密码，通过开通接口后梅联提供
    private String baseSmsUrl = "http://" + ConfigureFile.getInstance().getProperty(URL_CONFIG)
            + "/api/send/?username=YOUR_USERNAME&password=YOUR_PASSWORD&apikey=YOUR_API_KEY&";

    MeiLianSmsServiceImpl(){
    }

    /**
     * Appends mobile unencoded and only the content encoded, relying on baseSmsUrl already ending
     * in "&" so the new parameters join the existing query; for mobile 13000000001 the tail reads
     * "&mobile=13000000001&content=" followed by the encoded text.
     */
    private String generateUrl(String message, String mobile) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(baseSmsUrl);
        sb.append("mobile=").append(mobile)
                .append("&content=").append(URLEncoder.encode(message, "GBK"));
        return sb.toString();
    }

    /**
     * 发送短信
     *
     * @param message 要发送的短信
     * @param mobile  要发送的手机号
     * @return 结果码 0 - 发送成功  -1 - 发送失败
     */
    @Override
    public int sendSmsImpl(String message, String mobile) {
        // Starts as failure, so every path other than a reply containing "success" returns the
        // failure code, including an encoding exception.
        int result = ISmsConstants.RESPONSE_CODE_FAILURE;
        try {
            // signature is the static value loaded by SmsAbstractClient; appending it before
            // encoding makes it part of the encoded content parameter.
            message = message + signature;
            String smsUrl = generateUrl(message, mobile);
            //然后读取返回值
            String retStr = HttpUtils.getUrlAsString(smsUrl, true);
            logger.debug("send sms by meilian to mobile " + mobile + " result is " + retStr);
            // The match is a substring search anywhere in the reply, not a comparison against an
            // exact status value.
            if (StringUtils.isNotBlank(retStr) && (retStr.indexOf("success") >= 0)) {
                result = ISmsConstants.RESPONSE_CODE_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    @Override
    boolean validateMessage(String message) {
        return true;
    }

    /**
     * Builds a code from the current time with colons removed and calls sendSmsImpl directly, so
     * the blank and validation checks in sendSms are not applied.
     */
    public static void main(String[] args) {
        MeiLianSmsServiceImpl impl = new MeiLianSmsServiceImpl();
        String code = SimpleDateFormat.getTimeInstance().format(Calendar.getInstance().getTime());
        code = code.replace(":", "");
        System.out.println(code);
        impl.sendSmsImpl("注册码为:" + code + "。请勿向任何人提供您收到的短信验证码！", "13000000001");
    }
}
