/*
 * Holds a set of domain names, read once from the configured file when the shared instance is
 * first built, and answers whether a host or one of its parent domains is in that set. More
 * domains can be added at runtime, with a leading wildcard label removed first.
 */
package nxd.registry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.Config;

import org.apache.log4j.Logger;

public class WknownDomains {
	
	private static WknownDomains instance = null;

	private Logger log = null;
	
	private Map<String,Boolean> domains = null;
	
	private WknownDomains() {	
		log = Logger.getLogger(this.getClass());
		domains = new ConcurrentHashMap<String,Boolean>();
		load();
	}
	
	public static WknownDomains getInstance() {
		if(instance == null) {
			instance = new WknownDomains();
		}
		
		return instance;
	}
	
	public boolean isWknown(String host) {	
		int i = 0;
		
		// Checks the host and its parent domains, dropping one leading label per step (at most 10 steps).
		while(host.indexOf('.') > -1 && i++ < 10) {
			// The loop stops once no dot remains, so "a.b.example.com" checks itself,
			// "b.example.com" and "example.com", but never the bare "com".
			if(domains.containsKey(host)) {
				return true;
			}
			
			host = host.replaceFirst("^[^\\.]+" + "\\.", "");
		}
		
		return false;
	}
	
	private void load() {
		log.info("Loading wknown domains.");
		
		FileReader fr = null;
		BufferedReader r = null;
		
		try {
			String line = null;
			fr = new FileReader(Config.WKNOWN_FILE);
			r = new BufferedReader(fr);
			
			while((line = r.readLine()) != null) {
				line = line.trim();
				
				// Only lines starting with # after trimming count as comments.
				if(line.startsWith("#")) {
					continue;
				}
				
				domains.put(line.trim(), true);
			}
		} catch (Exception e) {
			// A read failure is only logged, so the instance is still created, keeping whatever
			// domains were read before the error.
			log.error("WknownDic.load: " + e.toString());
		} finally {
			try {
				if(r != null) {
					r.close();
				}
				
				if(fr != null) {
					fr.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public void addDomain(String domain) {
		// "*.example.com" is stored as "example.com", which isWknown then matches for every
		// subdomain.
		domain = domain.replaceFirst("^\\*\\." , "");	
		domains.put(domain, true);
	}
	
	public int size() {
		return domains.size();
	}
}
