// Stand-in for China Mobile's music SDK (not served): only what the music screens call.
package com.cmsc.cmmusic.common;

public interface CMMusicCallback<T> {
	void operationResult(T result);
}
