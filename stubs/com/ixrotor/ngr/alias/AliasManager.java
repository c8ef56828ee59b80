/* Stand-in for the platform's alias manager: the default alias comes from the settings. */
package com.ixrotor.ngr.alias;

import com.runqian.mis2.util.ReadConfInfo;

public class AliasManager {
	private static final AliasManager INSTANCE = new AliasManager();

	public static AliasManager getInstance() {
		return INSTANCE;
	}

	public String getDefAlias() {
		return ReadConfInfo.getPropery("alias.default");
	}
}
