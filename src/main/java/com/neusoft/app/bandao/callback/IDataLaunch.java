/*
 * Callback pair: one receives two untyped result objects, the other an ErrorInfo on failure.
 */
package com.neusoft.app.bandao.callback;

import com.neusoft.app.bandao.commons.ErrorInfo;

public interface IDataLaunch {
	void launchData(Object obj, Object obj2);
	void launchDataError(ErrorInfo errorInfo);
}
