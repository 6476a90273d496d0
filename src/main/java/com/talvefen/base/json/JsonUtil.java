/*
 * Serializes objects to JSON text with one shared Jackson ObjectMapper, turning Jackson's checked
 * failure into an unchecked IllegalArgumentException.
 */
package com.talvefen.base.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	public static String writeObjectToJson(Object object) {
		try {
			return objectMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
