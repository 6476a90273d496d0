/*
 * Keeps the BeanFactory that Spring passes to setBeanFactory in a static field, so that static
 * getBean can look beans up by name from code that Spring does not manage. Until this class is
 * registered as a bean and its factory is set, getBean logs an error and returns null.
 */
package com.talvefen.base.spring;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Spring生成Bean的工厂类
 *
 */
public class SpringFactory implements BeanFactoryAware {
	
	private static Logger log = LogManager.getLogger(SpringFactory.class);

	/**
	 * Shared by all instances; each later setBeanFactory call replaces it.
	 */
	private static BeanFactory beanFactory;

	/** 
	 * Set the owning BeanFactory. 
	 */
	@Override
	public void setBeanFactory(BeanFactory factory) throws BeansException {
		log.info("初始化beanFactory==============");
		SpringFactory.beanFactory = factory;
	}

	/**
	 * 根据Bean id获取Bean
	 * 
	 * @param beanName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(String beanName) {
		if(beanFactory==null) {
			log.error("beanFactory 为空============");
		}
		if (beanFactory != null) {
			// Unchecked cast: if T does not match the bean's type, the ClassCastException surfaces
			// at the caller's assignment.
			return (T) beanFactory.getBean(beanName);
		}
		return null;
	}
}
