/*
 * Keeps allowance counters per protection id in a caller-owned map; add saturates at
 * Integer.MAX_VALUE, and consume takes what is available and drops entries that reach zero.
 */
package com.zenvaza.economy.item;

import java.util.Map;

final class ProtectionAllowance {
	private ProtectionAllowance() {
	}

	static void add(Map<String, Integer> allowances, String protectionId, int count) {
		if ((allowances == null) || (protectionId == null) || protectionId.isBlank()
				|| (count <= 0))
			return;
		// Summed as long so overflow caps, e.g. 2147483000 plus 1000 stores 2147483647; a negative
		// stored value counts as 0.
		long next = (long) Math.max(0, allowances.getOrDefault(protectionId, 0)) + count;
		allowances.put(protectionId, next > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) next);
	}

	static int consume(Map<String, Integer> allowances, String protectionId, int requested) {
		if ((allowances == null) || (protectionId == null) || protectionId.isBlank()
				|| (requested <= 0))
			return 0;
		int available = Math.max(0, allowances.getOrDefault(protectionId, 0));
		// With 3 available and 5 requested, 3 is returned and the entry is removed.
		int consumed = Math.min(available, requested);
		int remaining = available - consumed;
		if (remaining <= 0)
			allowances.remove(protectionId);
		else
			allowances.put(protectionId, remaining);
		return consumed;
	}
}
