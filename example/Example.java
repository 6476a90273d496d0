/*
 * What a service that uses talvefen-base does at start, and no more: it loads its configuration
 * from ZooKeeper, sends one SMS by template to the gateway that the configuration names, and caches
 * a value in Redis. Run it with example/run, which starts what it needs.
 *
 * Arguments: the ZooKeeper address and the configuration node.
 */

import com.talvefen.base.cache.impl.RedisSimpleCacheServiceImpl;
import com.talvefen.base.config.ConfigureFile;
import com.talvefen.base.sms.SmsService;
import com.talvefen.base.zookeeper.ZookeeperClient;
import com.talvefen.base.zookeeper.watcher.PropertiesWatcher;
import com.talvefen.base.zookeeper.watcher.SubSystemWatcher;

import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

public class Example {

	public static void main(String[] args) throws Exception {
		PropertiesWatcher config = new PropertiesWatcher(args[1]) {
			public void nodeDataChanged() {
				System.out.println("configuration changed");
			}
		};
		ZookeeperClient.init(args[0], new SubSystemWatcher(List.of(config)));
		ZookeeperClient.syn();
		System.out.println("configuration: sms.meilian.url=" + ConfigureFile.getInstance().getProperty("sms.meilian.url"));

		int code = SmsService.sendSms("您的验证码为#code#", Map.of("#code#", "180701"), "13000000001");
		System.out.println("sms result code: " + code);

		JedisConnectionFactory factory = new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
		factory.afterPropertiesSet();
		RedisSimpleCacheServiceImpl cache = new RedisSimpleCacheServiceImpl();
		cache.setJedisConnectionFactory(factory);
		cache.set("threeMin", "example:greeting", "hello from talvefen-base");
		System.out.println("cached value: " + cache.get("example:greeting"));

		factory.destroy();
		ZookeeperClient.getInstance().close();
	}
}
