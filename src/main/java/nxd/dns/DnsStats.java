package nxd.dns;

import org.apache.log4j.Logger;

//DNS 流量统计
public class DnsStats extends Thread {
	
	/**
	 * Holds per-interval query counters that flush logs and then zeroes.
	 */
	private static DnsStats instance = null;
	private Logger logger = null;

	//因为可能多线程访问，所以加了个 volatile ，volatile变量属于变量中各自简单的一种，volatile变量具有synchronized的可见性特性，但是不具备原子特性
	//volatile只能保证各线程获取的时候具有相同的值，但需要提高一致性。
	//volatile的读操作和普通变量的读操作相比没有什么区别，但写操作则慢一些。
	//而且由于它禁止代码重排序，而且工作方式类似与内存屏障，所以在某些情况下，如内存屏障前或后的数据无法编译优化，所以性能还是得大力考虑。
	private volatile int udpCount = 0;
	private volatile int aclDropCount = 0;
	private volatile int queryCount = 0;
	private volatile int customCount = 0;
	private volatile int authRedirectCount = 0;
	private volatile int authDropCount = 0;

    //初始化构造函数，get日志
	private DnsStats() {
		logger = Logger.getLogger(getClass());
	}

	//单例模式
	public static synchronized DnsStats getInstance() {
		if (null == instance) {
			instance = new DnsStats();
		}
		return instance;
	}

	/**
	 * A volatile += is a read then a write, not atomic, so the increments are synchronized.
	 */
	public synchronized void incrementUdpCount() {
		udpCount += 1;
	}

	public synchronized void incrementAclDropCount() {
		aclDropCount += 1;
	}

	public synchronized void incrementQueryCount() {
		queryCount += 1;
	}

	public synchronized void incrementCustomCount() {
		customCount += 1;
	}

	public synchronized void incrementAuthRedirectCount() {
		authRedirectCount += 1;
	}

	public synchronized void incrementAuthDropCount() {
		authDropCount += 1;
	}

	//重置统计
	private void reset() {
		// Called from flush only, under the increments' lock, so no count falls between the two.
		udpCount = 0;
		aclDropCount = 0;
		queryCount = 0;
		customCount = 0;
		authRedirectCount = 0;
		authDropCount = 0;
	}

	//打印统计，并重置统计
	public synchronized void flush() {
		StringBuilder sb = new StringBuilder("DnsStats.flush, ");
		sb.append(java.lang.String.format("udp_cnt = %s, ", udpCount));
		sb.append(java.lang.String.format("acl_drop_cnt = %s, ", aclDropCount));
		sb.append(java.lang.String.format("query_cnt = %s, ", queryCount));
		sb.append(java.lang.String.format("custom_cnt = %s, ", customCount));
		sb.append(java.lang.String.format("auth_redi_cnt = %s, ", authRedirectCount));
		sb.append(java.lang.String.format("auth_drop_cnt = %s", authDropCount));
		logger.info(sb.toString());
		// Resetting after logging makes each logged line cover only counts since the previous
		// flush.
		reset();
	}
}
