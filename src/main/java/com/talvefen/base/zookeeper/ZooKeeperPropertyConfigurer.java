/*
 * Placeholder configurer that resolves bean placeholders from PropertiesUtil and ignores the props
 * Spring passes in. It keeps the bean factory from Spring's pass so loadProperties can apply the
 * current PropertiesUtil contents again later.
 */
package com.talvefen.base.zookeeper;

import com.talvefen.base.util.PropertiesUtil;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class ZooKeeperPropertyConfigurer extends PropertyPlaceholderConfigurer{

	public ZooKeeperPropertyConfigurer(){
		
		
	}
	
	ConfigurableListableBeanFactory beanFactory ;
	
	protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)throws BeansException {
		this.beanFactory = beanFactoryToProcess;
		super.processProperties(beanFactory, PropertiesUtil.getProperties());
        
    }
	
	/**
	 * Needs processProperties to have run first, since it reuses the stored beanFactory.
	 */
	public void loadProperties(){
		super.processProperties(beanFactory , PropertiesUtil.getProperties());
	}
}
