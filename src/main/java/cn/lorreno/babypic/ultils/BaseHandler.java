package cn.lorreno.babypic.ultils;

import android.os.Handler;
import android.os.Message;

/**
 * The handler every Business call answers. Made on the main thread, so handleBusiness runs there:
 * what == 1 is success with the result in obj, otherwise obj is a BusinessException.
 */
public abstract class BaseHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		handleBusiness(msg);
	}

	public abstract void handleBusiness(Message msg);
}
