// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.common.data;

public class QueryResult {
	private final String resCode;

	public QueryResult(String resCode) {
		this.resCode = resCode;
	}

	public String getResCode() {
		return resCode;
	}
}
