/*
 * Base watcher that tracks the child list of one ZooKeeper node and hands each fresh list to the
 * subclass through nodeChildrenChanged. load reads the children while registering this object as
 * the watcher. process calls load again on a child change, so each read sets up the next
 * notification.
 */
package com.talvefen.base.zookeeper.watcher;

import com.talvefen.base.zookeeper.ZookeeperClient;

import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NodeScanWatcher implements Watcher,TalvefenWatcher{

	private static final Logger logger = LoggerFactory.getLogger(NodeScanWatcher.class);
	
	private String nodePath ;
	@Override
	public void load(){
		// Null when getChildren fails, and that null is passed on to nodeChildrenChanged.
		List<String> list = ZookeeperClient.getChildren(getNodePath(), this);
		logger.info(getNodePath() + ":" + list);
		nodeChildrenChanged(list);
	}

	public void process(WatchedEvent event) {
		
		try {
            if (event.getType() == Event.EventType.NodeChildrenChanged  &&  event.getState() == Event.KeeperState.SyncConnected) {
                
            	logger.info("Zookeeper Status: " + event.getState()+ ", Node: " + event.getPath() + ", EventType: " + event.getType());
    			
                load();        		
            }

        } catch (Exception e) {
        	logger.error("wacher error: ",e);
        }
		
	}

	public String getNodePath() {
		return nodePath;
	}

	public NodeScanWatcher(String nodePath) {
		super();
		this.nodePath = nodePath;
	}
	
	public abstract void nodeChildrenChanged(List<String> list);

	
}
