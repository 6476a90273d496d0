/*
 * Static ZooKeeper client for the whole process: init opens the one session held in zk, and the
 * other methods run on that handle. They log any failure and return null where a value is
 * expected. Every method but init needs init to have run first. syn blocks startup until
 * PropertiesUtil holds properties, which watchers fill from ZooKeeper.
 */
package com.talvefen.base.zookeeper;

import com.talvefen.base.util.PropertiesUtil;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperClient {

	private static final Logger logger = LoggerFactory.getLogger(ZookeeperClient.class);

	static boolean isEmpty(String str){
		if(str == null || str.length() == 0 )
			return true;
		else
			return false;
	}
	/**
	 * Default connect string; a non-empty address passed to init replaces it, and later calls with
	 * null reuse it.
	 */
	static String address_ = "zk1.config.example:2181,zk2.config.example:2181,zk3.config.example:2181" ;
	 
	private static ZooKeeper zk = null;

	public static void init(String address, Watcher watch) {

		logger.info("zooKeeper init, address:" + address_);
		try {
			if (!isEmpty(address)) {
				address_ = address;
			}
			// 5000 is the session timeout in milliseconds; watch receives this session's
			// connection events.
			zk = new ZooKeeper(address_, 5000, watch);
		} catch (Exception e) {
			logger.error("ZooKeeper initClient error:", e);
			System.exit(0);
		}
	}

	public static byte[] getData(String path, Watcher watcher) {

		try {
			return zk.getData(path, watcher, null);
		} catch (Exception e) {
			logger.error(path + ", zookeeper getData error: ", e);
		}
		return null;
	}
	
	public static List<String> getChildren(String path,Watcher watcher){
		try {
			 return zk.getChildren(path, watcher);
		} catch (Exception e) {
			logger.error(path + ", zookeeper getChildren error: ", e);
		}
		return null;
	}

	public static void create_temp(String path) {

		try {
			// An existing node is removed first so the create below does not fail on it; version
			// -1 deletes whatever version the node has.
			if(exists(path) != null){
				zk.delete(path, -1);
				logger.info("delete session node " + path);
	        }
	        // Ephemeral node with empty data, which ZooKeeper removes when this session ends.
	        zk.create(path, "".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.EPHEMERAL);
	        logger.info("create node :" + path);
		} catch (Exception e) {
			logger.error(path + ", zookeeper create_temp error: ", e);
		}
        
    }
	
	public static void setData(String path, byte[] data) {

		try {
			zk.setData(path, data, -1);
		} catch (Exception e) {
			logger.error(path + ", zookeeper setData error: ", e);
		}
	}
	
	public static Stat exists(String path) {
		try {
			return zk.exists(path, false);
		} catch (Exception e) {
			logger.error(path + ", zookeeper exists error: ", e);
		}
		return null;
	}

	public static ZooKeeper getInstance() {
		return zk;
	}

	public static void syn() {

		// Checks up to 15 times with a 2s sleep after each empty check: i=1 logs 2s and i=15 logs
		// 30s, so the wait tops out at 30 seconds.
		for (int i = 1; i < 16; i++) {
			if (PropertiesUtil.getProperties().size() != 0)
				break;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ignored) {
			}
			logger.info("wait zookeeper load properties for " + i * 2 + "s");
		}
		if (PropertiesUtil.getProperties().size() == 0) {
			logger.error("zookeeper load properties too long time for 30s, will shut down system.");
			System.exit(0);
		} else {
			try {
				Thread.sleep(1000l);
			} catch (InterruptedException ignored) {
			}
		}

	}

	
}
