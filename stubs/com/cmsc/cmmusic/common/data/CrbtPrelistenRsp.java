// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.common.data;

public class CrbtPrelistenRsp {
	private String streamUrl;

	public String getStreamUrl() {
		return streamUrl;
	}
}
