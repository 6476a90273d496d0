package com.talvefen.base.constant;

/**
 * @desc 多媒体任务常量类
 */
public class MultimediaTaskConstants {

    /**
     * 多媒体任务队列名称
     */
    public static final String PROPERTY_MULTIMEDIA_MQ_QUEUE_NAME = "multimedia_mq_queuename";

}
