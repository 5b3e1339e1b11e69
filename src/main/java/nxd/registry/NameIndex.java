/*
 * Keeps a two-way mapping between integer ids and names, and uses it to turn a BitSet of ids into
 * a comma-separated name list and back. The maps are filled through put and emptied through clear,
 * and conversions only know the ids and names registered so far. A single shared instance is
 * created lazily by getInstance.
 */
package nxd.registry;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import app.Labels;
import database.lib.Strings;

public class NameIndex {
	
	private static NameIndex instance = null;
	
	private Labels labels = null;
	
	private Map<Integer,String> idToName = null;
	private Map<String,Integer> nameToId = null;
	
	public NameIndex() {
		labels = Labels.get();
		idToName = new HashMap<Integer,String>();
		nameToId = new HashMap<String,Integer>();
	}
	
	public static NameIndex getInstance() {
		if(instance == null) {
			instance = new NameIndex();
		}
		
		return instance;
	}
	
	public void clear() {
		idToName.clear();
		nameToId.clear();
	}
	
	/**
	 * Putting an existing name under a new id repoints nameToId, but the old id still maps to that
	 * name in idToName.
	 */
	public void put(int id, String name) {
		idToName.put(id, name);
		nameToId.put(name, id);
	}
	
	public synchronized String toNames(BitSet bits) {
		if(bits == null || bits.isEmpty()) {
			return labels.emptyValue();
		}

		StringBuilder sb = new StringBuilder();
		// Ids with no registered name are skipped, e.g. bits {1,3} with only id 1 named yields
		// that one name; if none match, the empty label is returned.
		for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i+1)) {
			String name = idToName.get(i);
			
			if(name != null) {
				if(sb.length() > 0) {
					sb.append(',');
				}
			
				sb.append(name);
			}
		}
		
		if(sb.length() == 0) {
			return labels.emptyValue();
		}
		
		return sb.toString();
	}
	
	public synchronized BitSet toBits(String names) {
		BitSet bits = new BitSet();
		
		if(Strings.isEmpty(names)) {
			return bits;
		}

		// Each piece is trimmed, so " a , b " looks up "a" and "b"; unknown names set no bit.
		for(String name : names.split(",")) {
			name = name.trim();
			Integer id = nameToId.get(name);
			
			if(id != null) {
				bits.set(id);
			}
		}
		
		return bits;
	}

}
