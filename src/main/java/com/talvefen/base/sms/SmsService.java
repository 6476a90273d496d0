/*
 * Static entry points for sending SMS, with overloads for a plain message, a #key# template with
 * parameters, or a template sent to an array of numbers. Each comes in a variant that takes a
 * provider code and one that lets configuration choose. Template variants call MessageTemplateUtil
 * first and send only when the generated text is non-blank. Every path ends in a single-number
 * method that checks the mobile, obtains a client from SmsServiceFactory and calls its sendSms.
 * Results are ISmsConstants codes, or a map from number to code for arrays.
 */
package com.talvefen.base.sms;

import com.talvefen.base.constant.ISmsConstants;
import com.talvefen.base.template.MessageTemplateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 短信发送服务类，可对外提供快捷的短信服务 <br>
 * 可选择手动选择短信供应商和通过配置文件自动选择不同的短信供应商
 */
public class SmsService {

    private static Logger logger = Logger.getLogger(SmsService.class);

    //赤峰亦美
    public static final int YIMEI = 0;
    //中科网科技（北京）有限公司
    public static final int YUN = 1;
    //北京华信科通北京信息技术有限公司
    public static final int HUAXIN = 2;

    //梅联
    public static final int MEILIAN = 3;

    /**
     * 指定短信提供商发送短信
     *
     * @param message
     * @param mobile
     * @param smsProvider
     * @return
     */
    public static int sendSmsByProvider(String message, String mobile, int smsProvider) {
        // A blank mobile returns failure before any client is obtained; a blank message is caught
        // later inside SmsAbstractClient.sendSms.
        if (StringUtils.isBlank(mobile)) {
            return ISmsConstants.RESPONSE_CODE_FAILURE;
        }
        // The factory maps both YUN and every other code to the same MeiLian instance, so
        // smsProvider does not change which client is used.
        SmsAbstractClient smsService = SmsServiceFactory.createSmsService(smsProvider);
        int result = smsService.sendSms(message, mobile);
        logger.debug("send message " + message + " to mobile " + mobile + " , result is " + result);
        return result;
    }

    /**
     * 指定短信提供商根据 模版以及模板内容的参数值，发送短信
     *
     * @param messageTemplate-短信内容的模板，模板中的参数使用#keyName#进行标识
     * @param paramsMap-模板内容的参数列表
     * @param mobile-短信发送的手机号，仅能是一个手机号
     * @param smsProvider-短信提供商
     * @return 错误码，0-发送成功，-1手机号为空或短信内容生成失败
     */
    public static int sendSmsByProvider(String messageTemplate, Map<String, String> paramsMap, String mobile, int smsProvider) {
        // An empty message means generation failed (empty template, or a parameter count or key
        // mismatch). This returns -1 without sending, as for a blank message.
        String message = MessageTemplateUtil.generateMessageFromTemplate(messageTemplate, paramsMap);
        if (StringUtils.isNotBlank(message)) {
            return sendSmsByProvider(message, mobile, smsProvider);
        }
        return ISmsConstants.RESPONSE_CODE_FAILURE;
    }

    /**
     * 指定短信提供商根据 模版以及模板内容的参数值，发送短信，适用于多个号码发送同样短信
     *
     * @param messageTemplate-短信内容的模板，模板中的参数使用#keyName#进行标识
     * @param paramsMap-模板内容的参数列表
     * @param mobiles-短信发送的手机号数组
     * @param smsProvider-短信提供商
     * @return 错误码列表，key为手机号，value为错误码
     */
    public static Map<String, Integer> sendSmsByProvider(String messageTemplate, Map<String, String> paramsMap,
                                                         String[] mobiles, int smsProvider) {
        //内容为空，手机号无需检查
        String message = MessageTemplateUtil.generateMessageFromTemplate(messageTemplate, paramsMap);
        // Returns null, not an empty map, when the generated message is blank or mobiles is null,
        // so callers must check for null.
        Map<String, Integer> retMap = null;
        if (StringUtils.isNotBlank(message) && mobiles != null) {
            // Blank entries are skipped and get no key; a number listed twice is sent twice, and
            // its later code overwrites the earlier one, e.g. {"13000000001", "", "13000000001"}
            // sends two messages and yields a one-entry map.
            retMap = new HashMap<String, Integer>(mobiles.length);
            for (String mobile : mobiles) {
                if (StringUtils.isNotBlank(mobile)) {
                    // Goes through the single-number provider overload, which re-checks the mobile
                    // and asks the factory for a client on every entry.
                    retMap.put(mobile, sendSmsByProvider(message, mobile, smsProvider));
                }
            }
            // Both returns yield retMap; here it holds one entry per non-blank number.
            return retMap;
        }
        return retMap;
    }

    /**
     * 发送短信，需要指定手机号
     */
    public static int sendSms(String message, String mobile) {
        if (StringUtils.isBlank(mobile)) {
            return ISmsConstants.RESPONSE_CODE_FAILURE;
        }
        // The no-argument factory method reads the provider from configuration on every call.
        SmsAbstractClient smsService = SmsServiceFactory.createSmsService();
        int result = smsService.sendSms(message, mobile);
        logger.debug("send message " + message + " to mobile " + mobile + " , result is " + result);
        return result;
    }

    /**
     * 发送短信
     *
     * @param messageTemplate-短信内容的模板，模板中的参数使用#keyName#进行标识
     * @param paramsMap-模板内容的参数列表
     * @param mobile-短信发送的手机号，仅能是一个手机号
     * @return 错误码，0-发送成功，-1手机号为空或短信内容生成失败
     */
    public static int sendSms(String messageTemplate, Map<String, String> paramsMap, String mobile) {
        // As with the provider overload, a failed generation returns -1 without sending.
        String message = MessageTemplateUtil.generateMessageFromTemplate(messageTemplate, paramsMap);
        if (StringUtils.isNotBlank(message)) {
            return sendSms(message, mobile);
        }
        return ISmsConstants.RESPONSE_CODE_FAILURE;
    }

    /**
     * 发送短信,适用于多个号码发送同样短信
     *
     * @param messageTemplate-短信内容的模板，模板中的参数使用#keyName#进行标识
     * @param paramsMap-模板内容的参数列表
     * @param mobiles-短信发送的手机号数组
     * @return 错误码列表，key为手机号，value为错误码
     */
    public static Map<String, Integer> sendSms(String messageTemplate, Map<String, String> paramsMap, String[] mobiles) {
        //内容为空，手机号无需检查
        String message = MessageTemplateUtil.generateMessageFromTemplate(messageTemplate, paramsMap);
        // As in the provider variant, a blank message or null array gives a null result rather
        // than an empty map.
        Map<String, Integer> retMap = null;
        if (StringUtils.isNotBlank(message) && mobiles != null) {
            retMap = new HashMap<String, Integer>(mobiles.length);
            for (String mobile : mobiles) {
                if (StringUtils.isNotBlank(mobile)) {
                    // Sends through the configuration-chosen provider; duplicate numbers overwrite
                    // earlier codes in the map.
                    retMap.put(mobile, sendSms(message, mobile));
                }
            }
            return retMap;
        }
        return retMap;
    }

    /**
     * Reuses one paramsMap for three sends; put replaces the value under the same key, so the map
     * keeps one entry and matches the single #validationCode# placeholder count that
     * MessageTemplateUtil checks.
     */
    public static void main(String[] args) {
        String messageTemplate = "尊敬的用户，您的验证码为#validationCode#，请尽快完成你的注册流程。如非本人所发，请忽略此信息【星河科技】";
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("#validationCode#", "180701");
        Map<String, Integer> result = SmsService.sendSms(messageTemplate, paramsMap, new String[]{"13000000001"});
        System.out.println("result ===== " + result + new Date());

        paramsMap.put("#validationCode#", "180702");
        result = SmsService.sendSms(messageTemplate, paramsMap, new String[]{"13000000002"});
        System.out.println("result ===== " + result + new Date());

        paramsMap.put("#validationCode#", "180703");
        result = SmsService.sendSms(messageTemplate, paramsMap, new String[]{"13000000003"});
        System.out.println("result ===== " + result + new Date());
    }
}
