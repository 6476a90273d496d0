/*
 * Holds configuration key names for the message broker URL and SMS settings, plus the identifier
 * values for each SMS provider. Every member is a static constant, so the abstract class needs no
 * instance.
 */
package com.talvefen.base.constant;

public abstract class  ConfigConstantBase {
    //---------------------------MQ配置-------------------------------------
    public static final String MQ_BROKER_URL = "mq.broker.url";
    //---------------------------短信配置-------------------------------------
    public static final String SMS_SOFTWARESERIALNO = "softwareSerialNo";
    /**
     * These keys use underscores, while keys such as sms.provider use dots, so a lookup must use
     * the exact spelling.
     */
    public static final String SMS_KEY = "sms_key";
    public static final String SMS_USER_REGISTER= "sms_user_register";
    /**
     * Each of these three keys is spelled exactly like its constant name.
     */
    public static final String s364w208h = "s364w208h";
    public static final String s316w208h = "s316w208h";
    public static final String s300w114h = "s300w114h";


    /**
     * 短信服务商配置
     */
    public static final String SMS_PROVIDER = "sms.provider";

    /**
     * 短信签名配置
     */
    public static final String SMS_SIGNATURE = "sms.signature";

    /**
     * 云短信服务商标识为yun
     */
    public static final String SMS_PROVIDER_YUN = "yun";

    /**
     * 华信短信服务商标识为huaxin
     */
    public static final String SMS_PROVIDER_HUAXIN = "huaxin";

    /**
     * 亿美短信服务商标识为yimei
     */
    public static final String SMS_PROVIDER_YIMEI = "yimei";

    /**
     * 美联短信服务商标识为meilian
     */
    public static final String SMS_PROVIDER_MEILIAN = "meilian";
}
