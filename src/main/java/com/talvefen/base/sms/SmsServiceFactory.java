/*
 * Hands out SmsAbstractClient instances. All three createSmsService overloads currently return the
 * single MeiLianSmsServiceImpl held in InstanceHolder, whatever the mobile, configuration or
 * provider code. Operator prefixes are read from configuration at class load. They are used only
 * by checkMobileType for the deprecated mobile-based overload.
 */
package com.talvefen.base.sms;

import com.talvefen.base.config.ConfigureFile;
import com.talvefen.base.constant.ConfigConstantBase;
import com.talvefen.base.constant.ISmsConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 短信服务工厂类，主要用于检查手机号的运营商，将不同运营商的短信转向不同的短信（短信成本）
 */
public class SmsServiceFactory {

    //短信服务商的短信号码前缀
    private static String prefixChinaMobile = ConfigureFile.getInstance().getProperty(ISmsConstants.PREFIX_CHINAMOBILE);
    /**
     * Prefixes are matched with contains, so a three-digit prefix counts when it appears anywhere
     * in the configured string.
     */
    private static String prefixChinaUnicom = ConfigureFile.getInstance().getProperty(ISmsConstants.PREFIX_CHINAUNICOM);
    private static String prefixChinaTelcom = ConfigureFile.getInstance().getProperty(ISmsConstants.PREFIX_CHINATELCOM);

    /**
     * 检查手机号的前缀类型判断属于哪个运营商
     *
     * @param mobile -要发送的手机号
     * @return -手机号类型 1 - 中国移动， 2 - 中国联通， 3 - 中国电信
     */
    private static int checkMobileType(String mobile) {
        int type = ISmsConstants.MOBILE_TYPE_CHINAMOBILE;
        // Requires a non-null mobile of at least three characters, otherwise substring throws;
        // "13000000001" gives "130". China Mobile is tested first, then Telecom, then Unicom, and
        // no match keeps the China Mobile default.
        String prefix = mobile.substring(0, 3);
        if (prefixChinaMobile.contains(prefix)) {
            type = ISmsConstants.MOBILE_TYPE_CHINAMOBILE;
        } else if (prefixChinaTelcom.contains(prefix)) {
            type = ISmsConstants.MOBILE_TYPE_CHINATELCOM;
        } else if (prefixChinaUnicom.contains(prefix)) {
            type = ISmsConstants.MOBILE_TYPE_CHINAUNICOM;
        }
        return type;
    }

    /**
     * @param mobile-要发送的手机号
     * @deprecated 根据要发送的手机号获取特定的短信实现实例，由于不再区分运营商，因此废弃
     * @deprecated 此方法默认使用梅联短信
     */
    @Deprecated
    public static SmsAbstractClient createSmsService(String mobile) {
        SmsAbstractClient service;
        // The operator type only selects a switch branch, and both branches yield the same
        // instance.
        int type = checkMobileType(mobile);
        switch (type){
            case ISmsConstants.MOBILE_TYPE_CHINAMOBILE:
                service = InstanceHolder.meilianImpl;
                break;
            default:
                service = InstanceHolder.meilianImpl;
        }
        return service;
    }

    /**
     * 直接用配置文件，选择短信平台
     * @return
     */
    public static SmsAbstractClient createSmsService(){
        //通过配置文件确定使用哪家短信平台
        String smsProvider = ConfigureFile.getInstance().getProperty(ConfigConstantBase.SMS_PROVIDER);
        // The MeiLian instance is the default when the property is blank or matches neither named
        // provider, and also the result for both named values.
        SmsAbstractClient service = InstanceHolder.meilianImpl;
        if(StringUtils.isNotBlank(smsProvider)) {
            if(ConfigConstantBase.SMS_PROVIDER_MEILIAN.equals(smsProvider))
                service = InstanceHolder.meilianImpl;
            else if(ConfigConstantBase.SMS_PROVIDER_YUN.equals(smsProvider))
                service = InstanceHolder.meilianImpl;
        }
        return service;
    }

    /**
     * 根据短信提供商的代号获取不同短信供应商的实例，选择短信提供的代码由SmsService.java指定
     *
     * @param smsProvider --短信提供商的代号 0-亦美  1-云  3-梅联
     * @return
     */
    public static SmsAbstractClient createSmsService(int smsProvider) {
        // The YUN case and the default both return the MeiLian instance.
        SmsAbstractClient service = null;
        switch (smsProvider) {
            case SmsService.YUN:
                service = InstanceHolder.meilianImpl;
                break;
            default:
                service = InstanceHolder.meilianImpl;
        }
        return service;
    }

    /**
     * The nested class is initialized on the first access to meilianImpl, so the instance, with
     * its configured URL, is created lazily and only once under the JVM's class-initialization
     * locking.
     */
    private static class InstanceHolder {
        private static MeiLianSmsServiceImpl meilianImpl = new MeiLianSmsServiceImpl();
    }
}
