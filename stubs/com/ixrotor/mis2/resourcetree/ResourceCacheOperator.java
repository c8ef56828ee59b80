/* Stand-in for the platform's resource-tree cache: keeps each resource in memory by its id. */
package com.ixrotor.mis2.resourcetree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceCacheOperator {
	private static final Map<Integer, ResourceInfo> CACHE = new ConcurrentHashMap<Integer, ResourceInfo>();

	public void addResource(ResourceInfo info) {
		CACHE.put(info.getResId(), info);
	}
}
