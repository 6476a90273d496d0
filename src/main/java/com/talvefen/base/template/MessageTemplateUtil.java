/*
 * Merges #key# placeholders in a template with values from a map, returning an empty string
 * whenever the template is empty or the placeholders and keys do not line up.
 */
package com.talvefen.base.template;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 参数合并工具类，用于将参数与模板进行合并生成要发送的字符串
 *
 */
public class MessageTemplateUtil {

    private static final Logger logger = Logger.getLogger(MessageTemplateUtil.class);

    /*
     * 利用模板内容和模板参数生成要发送的字符串，模板中使用#KeyName#的方式标识参数
     * 要合并的参数通过paramsMap传入，key-模板中的参数标识，value-替换后的参数值
     * 若有不符合的情况将直接返回空字符串
     */
    public static String generateMessageFromTemplate(String messageTemplate, Map<String, String> paramsMap) {
        if (StringUtils.isEmpty(messageTemplate)) {
            logger.warn("对应的模版内容为空");
            return "";
        }
        // A null or empty map returns the template unchanged, even if it still contains
        // placeholders.
        if (paramsMap == null || paramsMap.size() < 1) {
            logger.debug("输入参数为空，模版内容无需替换，直接返回");
            return messageTemplate;
        }
        //检查参数个数是否符合
        Pattern p = Pattern.compile("#\\w+#");
        Matcher m = p.matcher(messageTemplate);
        int paramNum = 0;
        // Counts occurrences, not distinct names, so "#a# and #a#" with one key fails the size
        // check; keys must include the surrounding # signs to be found below.
        while (m.find()) {
            paramNum++;
        }
        if (paramsMap.size() != paramNum) {
            logger.warn("模版内容参数个数不符，操作失败");
            return "";
        }
        //检查参数是否匹配,若有不匹配的，将直接返回
        Set<Map.Entry<String, String>> sets = paramsMap.entrySet();
        for (Map.Entry<String, String> entry : sets) {
            // replace substitutes every occurrence of the key, and entries are applied in map
            // iteration order, so a value containing another key's text can be replaced by a later
            // entry.
            if (messageTemplate.indexOf(entry.getKey()) > -1) {
                messageTemplate = messageTemplate.replace(entry.getKey(), entry.getValue());
            } else {
                logger.warn("模版内容参数内容不符，操作失败");
                return "";
            }
        }
        return messageTemplate;
    }
}
