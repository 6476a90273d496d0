/*
 * Session-level watcher that passes connection events on to a list of TalvefenWatcher objects and
 * restores session state. On each SyncConnected it loads every watcher, then recreates the
 * ephemeral node if one was set. On Expired it opens a new session with itself as the watcher,
 * which leads back to SyncConnected.
 */
package com.talvefen.base.zookeeper.watcher;

import com.talvefen.base.zookeeper.ZookeeperClient;

import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
设计SubSystemWatcher来处理多个子类watcher问题
 */
public class SubSystemWatcher implements Watcher{
	
	private static final Logger logger = LoggerFactory.getLogger(SubSystemWatcher.class);
	
	List<TalvefenWatcher> list = null;
	
	String needCreateNode ;
	
	public SubSystemWatcher(List<TalvefenWatcher> list){
		this.list = list;
	}
	
	/**
	 * Set this before connecting so the first SyncConnected creates the node; the node is
	 * ephemeral, so it is created again on every connect.
	 */
	public void needCreateNode(String node){
		this.needCreateNode = node;
	}
	
	@Override
	public void process(WatchedEvent event) {
		
		logger.info("Zookeeper Status: " + event.getState()+ ", Node: " + event.getPath() + ", EventType: " + event.getType());
		try {
			// Every connect reloads all watchers, which also re-registers their watches. One that
			// fails is logged and the others still load.
			if (event.getState() == Event.KeeperState.SyncConnected) {
				if(list != null)
				for(TalvefenWatcher wa:list){
					try {
						wa.load();
					} catch (Exception e) {
						logger.error("wacher error: ", e);
					}
				}
				
				if(needCreateNode != null && needCreateNode.length()>0){
					ZookeeperClient.create_temp(needCreateNode);
				}	
			}else if(event.getState() == Event.KeeperState.Expired ){
				ZookeeperClient.init(null, this);
			}

		} catch (Exception e) {
			logger.error("wacher error: ", e);
		}
	}
}
