package nxd.dns;

import java.util.Arrays;
import java.util.List;

import app.DnsConfig;
import nxd.AppConfig;
import org.apache.log4j.Logger;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class ResolverMan {

	private static ResolverMan instance = null;
	private Logger logger = null;
	private DnsConfig config = null;

	//构造函数，初始化，日志和配置
	private ResolverMan() {
		logger = Logger.getLogger(getClass());
		config = DnsConfig.getInstance();
	}

	//为了达到单例模式的效果，需要将构造函数的访问权限设置为私有的，采用懒汉式来创建其的（单）实例
	public static ResolverMan getInstance() {
		if (null == instance) {
			instance = new ResolverMan();
		}
		return instance;
	}

	public Resolver createResolver() {
		ExtendedResolver resolver = null;
		try {
			// set default resolver
			resolver = new ExtendedResolver(new String[] {AppConfig.DNS_SERVER_ADDRESS});
			/* If we have local_resolver_port , use it first! Overwrite upstram DNS */
			if (this.config.localResolverPort > 0) {
				logger.info("ResolverMan.create_resolver, We have local_resolver_port!");
				resolver = new ExtendedResolver(new String[] {"127.0.0.1"});
				resolver.setPort(this.config.localResolverPort);
			}
			/* If not , we use upstram DNS of configured */
			else {
				List<String> servers = this.config.getDefaultServers();
				if (this.config.upstreamDnsList.isEmpty() == false) {
					logger.info("ResolverMan.create_resolver, We have upstream_dns_list!");
					servers = this.config.upstreamDnsList;
				}
				/* Print the DNS configure */
				logger.info("ResolverMan.create_resolver, Resolving DNS server : " + Arrays.toString(servers.toArray(new String[0])));
				resolver = new ExtendedResolver(servers.toArray(new String[0]));
			}
			// Applied after either branch, so both get the same timeout and balancing.
			resolver.setTimeout(this.config.timeout);
			resolver.setLoadBalance(this.config.loadBalance);
		} catch (Exception e) {
			logger.error("ResolverMan.create_resolver: " + e.toString());
			logger.error("ResolverMan.create_resolver: We use " + AppConfig.DNS_SERVER_ADDRESS + "!");
		}
		// After an exception this is the last resolver assigned, possibly the default-address one
		// or null, perhaps without timeout and load balancing set.
		return resolver;
	}

}
