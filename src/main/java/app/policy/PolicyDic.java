/*
 * Holds one shared registry of policies keyed by id, where a lookup of an unknown id falls back to
 * policy 1. Every instance method locks that instance, so the loops in applyTime and dump see no
 * concurrent changes.
 */
package app.policy;

import java.util.HashMap;
import java.util.Map;

import database.lib.DateUtil;
import app.model.Policy;

public class PolicyDic {

	private static PolicyDic instance = null;
	
	private Map<Integer, Policy> policies = null;
	
	private PolicyDic() {
		policies = new HashMap<Integer, Policy>();
	}
	
	public static synchronized PolicyDic getInstance() {
		if (instance == null) {
			instance = new PolicyDic();
		}
		return instance;
	}
	
	public synchronized void put(Policy policy) {
		// A later policy with the same id replaces the earlier one.
		policies.put(policy.id, policy);
	}
	
	public synchronized void clear() {
		policies.clear();
	}
	
	public synchronized Policy get(int id) {
		Policy policy = policies.get(id);
		// unknown ids fall back to the policy with id 1
		if (policy == null) {
			policy = policies.get(1);
		}
		return policy;
	}
	
	public synchronized String getName(int id) {
		// If neither this id nor 1 is present, policy stays null and reading name throws
		// NullPointerException.
		Policy policy = policies.get(id);
		if (policy == null) {
			policy = policies.get(1);
		}
		return policy.name;
	}
	
	public synchronized void applyTime() {
		// The time is read once, so every policy gets the same HHmm value.
		String time = DateUtil.formatNow("HHmm");
		for (Policy policy : policies.values()) {
			policy.apply(time);
		}
	}
	
	public synchronized void dump() {
		System.out.println("[PolicyDic]");
		for (Policy policy : policies.values()) {
			System.out.println(policy);
		}
		System.out.println("");
	}
}
