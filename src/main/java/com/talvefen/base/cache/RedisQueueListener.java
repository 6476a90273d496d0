/*
 * Callback contract that takes one message string per onMessage call.
 */
package com.talvefen.base.cache;

public interface RedisQueueListener {

    void onMessage(String msg);

}
