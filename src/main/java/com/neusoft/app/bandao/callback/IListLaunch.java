/*
 * Callback for list loads: the list plus two paging objects on success, or an ErrorInfo.
 */
package com.neusoft.app.bandao.callback;

import com.neusoft.app.bandao.commons.ErrorInfo;

public interface IListLaunch {
	void launchData(Object objList, Object objFirst, Object objNext);
	void launchDataError(ErrorInfo errorInfo);
}
