/*
 * Base watcher that keeps PropertiesUtil filled from the data of one ZooKeeper node.
 * loadProperties reads the node with this object as the watcher and loads the bytes into
 * PropertiesUtil. process repeats that on a data change and only then calls nodeDataChanged, so
 * subclasses see the new properties.
 */
package com.talvefen.base.zookeeper.watcher;

import com.talvefen.base.util.PropertiesUtil;
import com.talvefen.base.zookeeper.ZookeeperClient;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PropertiesWatcher implements Watcher, TalvefenWatcher {

	private static final Logger logger = LoggerFactory.getLogger(PropertiesWatcher.class);
	
	private String nodePath ;
	
	public void load(){
		loadProperties();
	}

	public void process(WatchedEvent event) {
		
		try {
            if (event.getType() == Event.EventType.NodeDataChanged  &&  event.getState() == Event.KeeperState.SyncConnected) {
                
            	logger.info("Zookeeper Status: " + event.getState()+ ", Node: " + event.getPath() + ", EventType: " + event.getType());
                loadProperties();
                
                nodeDataChanged();
            }

        } catch (Exception e) {
        	logger.error("wacher error: ",e);
        }
		
	}

	public String getNodePath() {
		return nodePath;
	}

	public PropertiesWatcher(String nodePath) {
		super();
		this.nodePath = nodePath;
	}
	
	public abstract void nodeDataChanged();
	
	protected void loadProperties(){
		// Each read registers this watcher again. If getData fails it returns null and new String
		// throws; process catches and logs that.
		byte[] data = ZookeeperClient.getData(nodePath, this);
		logger.info(nodePath + ": " + new String(data));
		PropertiesUtil.loadProperties(data); 
	}
}
