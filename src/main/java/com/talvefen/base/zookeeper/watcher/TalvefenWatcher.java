/*
 * Contract that lets SubSystemWatcher reload each watcher on every connect.
 */
package com.talvefen.base.zookeeper.watcher;

public interface TalvefenWatcher {

	public void load();
}
