/*
 * Starts an embedded ZooKeeper server on a free loopback port and runs ZookeeperClient against it.
 * Setup uses a separate client to seed /config with properties text and to create /services. It
 * then passes three watchers through one SubSystemWatcher to init and syn, so tests begin with the
 * configuration loaded and /services/this-node present. The watchers report through two static
 * fields: dataChanged gets a permit for each reload signal, and childLists gets each children list
 * seen for /services. Tests share one client and one server, and the nodes they add are ephemeral.
 */
package com.talvefen.base.zookeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvefen.base.config.ConfigureFile;
import com.talvefen.base.util.PropertiesUtil;
import com.talvefen.base.zookeeper.watcher.NodeScanWatcher;
import com.talvefen.base.zookeeper.watcher.PropertiesWatcher;
import com.talvefen.base.zookeeper.watcher.SubSystemWatcher;
import com.talvefen.base.zookeeper.watcher.TalvefenWatcher;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

public class ZookeeperTest {

	private static ServerCnxnFactory server;
	private static final Semaphore dataChanged = new Semaphore(0);
	/**
	 * The queue is unbounded, so it may still hold lists from earlier changes; readers skip lists
	 * until they find the one they wait for.
	 */
	private static final BlockingQueue<List<String>> childLists = new LinkedBlockingQueue<List<String>>();

	@BeforeClass
	public static void startServerAndClient() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		// One temp dir serves as both the snapshot dir and the log dir, and 2000 ms is the tick
		// time.
		server.startup(new ZooKeeperServer(dir, dir, 2000));
		String address = "127.0.0.1:" + server.getLocalPort();

		ZooKeeper admin = new ZooKeeper(address, 5000, event -> { });
		admin.create("/config", "zt.greeting=你好\nzt.count=1\n".getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		admin.create("/services", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		admin.close();

		// Dropping properties loaded earlier in the same JVM means those loads cannot satisfy the
		// config assertions.
		PropertiesUtil.getProperties().clear();
		TalvefenWatcher config = new PropertiesWatcher("/config") {
			public void nodeDataChanged() {
				dataChanged.release();
			}
		};
		TalvefenWatcher services = new NodeScanWatcher("/services") {
			public void nodeChildrenChanged(List<String> list) {
				childLists.add(list);
			}
		};
		// a watcher whose load fails keeps neither the others nor the ephemeral node from loading
		TalvefenWatcher failing = () -> {
			throw new IllegalStateException("load failed");
		};
		SubSystemWatcher watcher = new SubSystemWatcher(List.of(failing, config, services));
		// The node is named before init so it is created when the client connects, as
		// ephemeralNodeIsCreatedOnConnect checks.
		watcher.needCreateNode("/services/this-node");
		ZookeeperClient.init(address, watcher);
		ZookeeperClient.syn();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Closing the client first ends its session, which removes its ephemeral nodes, before the
		// server stops.
		ZookeeperClient.getInstance().close();
		server.shutdown();
	}

	@Test
	public void configurationIsLoadedAndReloaded() throws Exception {
		assertEquals("你好", ConfigureFile.getInstance().getProperty("zt.greeting"));
		// The greeting stays unchanged, so the placeholder test passes whichever of the two runs
		// first.
		ZookeeperClient.setData("/config", "zt.greeting=你好\nzt.count=2\n".getBytes(StandardCharsets.UTF_8));
		// Waits up to ten seconds for the reload signal; after it, the new count must be readable.
		assertTrue(dataChanged.tryAcquire(10, TimeUnit.SECONDS));
		assertEquals("2", ConfigureFile.getInstance().getProperty("zt.count"));
	}

	@Test
	public void childrenAreReportedAgainOnChange() throws Exception {
		ZookeeperClient.getInstance().create("/services/other", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		List<String> list;
		do {
			// A timeout gives null and ends the loop, and the assertion then fails with a
			// NullPointerException.
			list = childLists.poll(10, TimeUnit.SECONDS);
		} while (list != null && !list.contains("other"));
		assertTrue(list.contains("this-node"));
	}

	@Test
	public void ephemeralNodeIsCreatedOnConnect() {
		// A non-zero ephemeral owner marks a node that is tied to a client session.
		assertNotEquals(0L, ZookeeperClient.exists("/services/this-node").getEphemeralOwner());
	}

	@Test
	public void dataRoundTrips() throws Exception {
		ZookeeperClient.getInstance().create("/round", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		ZookeeperClient.setData("/round", new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, ZookeeperClient.getData("/round", null));
		// The version is 0 at create and 1 after the single setData.
		assertEquals(1, ZookeeperClient.exists("/round").getVersion());
		// Missing paths give null from both calls, not an exception.
		assertNull(ZookeeperClient.getData("/missing", null));
		assertNull(ZookeeperClient.exists("/missing"));
	}

	public static class Holder {
		String value;

		public void setValue(String value) {
			this.value = value;
		}
	}

	@Test
	public void springPlaceholdersComeFromZooKeeper() {
		GenericApplicationContext context = new GenericApplicationContext();
		// During refresh the configurer resolves ${zt.greeting} from the properties loaded from
		// /config.
		context.registerBean(ZooKeeperPropertyConfigurer.class);
		RootBeanDefinition holder = new RootBeanDefinition(Holder.class);
		holder.getPropertyValues().add("value", "${zt.greeting}");
		context.registerBeanDefinition("holder", holder);
		context.refresh();
		assertEquals("你好", context.getBean(Holder.class).value);
		context.close();
	}
}
