/*
 * Eagerly created singleton that reads keys through PropertiesUtil and returns an empty string for
 * any value that is null, empty or only whitespace.
 */
package com.talvefen.base.config;

import com.talvefen.base.util.PropertiesUtil;

import org.apache.commons.lang3.StringUtils;

public class ConfigureFile {
	
	private static ConfigureFile configurefile;

	static{
		configurefile= new ConfigureFile();
	}
	
	public static ConfigureFile getInstance(){
		return configurefile;
	}

	public String getProperty(String key){
		String property = PropertiesUtil.get(key);
		if(StringUtils.isBlank(property)){
			return "";
		}
		return property;
	}
	
}
