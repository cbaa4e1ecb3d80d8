/*
 * Status-tracking screen whose static CONTENT_STATUS starts at STATUS_ON_PROGRESS and is shared by
 * all its instances.
 */
package com.symeza.symeza.cn_wh_10015.main.ordertaxi;

import com.symeza.symeza.cn_wh_10015.base.StatusActivity;
import com.symeza.symeza.cn_wh_10015.websocket.CoreService;

public class AppointCallCarActivity extends StatusActivity {
	public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

	@Override
	protected void setStatus(int status) {
		CONTENT_STATUS = status;
	}
}
