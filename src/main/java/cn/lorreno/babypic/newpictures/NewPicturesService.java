package cn.lorreno.babypic.newpictures;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Message;

import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.BusinessException;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.BaseHandler;
import cn.lorreno.babypic.ultils.Util;

import com.hsview.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the "EX_ThreadInfoDetail" thread to the server and broadcasts its sending, success and
 * failure. A thread stays held (matched by time) while sending or failed, so the history can show
 * it and a resend of it updates the same object. Held threads are touched on the main thread only.
 */
public class NewPicturesService extends Service {
	private static List<ThreadInfoDetail> mSending = new ArrayList<ThreadInfoDetail>();

	public static List<ThreadInfoDetail> getSending() {
		return new ArrayList<ThreadInfoDetail>(mSending);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ThreadInfoDetail extra = (intent == null) ? null : (ThreadInfoDetail) intent
				.getSerializableExtra("EX_ThreadInfoDetail");
		if (extra == null) {
			stopIfIdle();
			return START_NOT_STICKY;
		}
		ThreadInfoDetail held = null;
		for (ThreadInfoDetail iter : mSending) {
			if (iter.getTime() == extra.getTime()) {
				held = iter;
				break;
			}
		}
		if (held == null) {
			held = extra;
			mSending.add(held);
		}
		final ThreadInfoDetail info = held;
		info.setSendingState(1);
		SendHistoryActivity.notifyThreadChanged(this, info,
				SendHistoryActivity.EX_notifyEvent_ThreadChanged_Sending);

		final BaseHandler handler = new BaseHandler() {
			@Override
			public void handleBusiness(Message msg) {
				if (msg.what == 1) {
					ThreadInfoDetail res = (ThreadInfoDetail) msg.obj;
					info.setThreadId(res.getThreadId());
					info.setSendingState(2);
					mSending.remove(info);
					SendHistoryActivity.notifyThreadChanged(NewPicturesService.this, info,
							SendHistoryActivity.EX_notifyEvent_ThreadChanged_Sent_Success);
				} else {
					info.setSendingState(3);
					SendHistoryActivity.notifyThreadChanged(NewPicturesService.this, info,
							SendHistoryActivity.EX_notifyEvent_ThreadChanged_Sent_Fail);
					BusinessException exp = (BusinessException) msg.obj;
					Util.showErrorToast(getApplicationContext(), exp);
				}
				stopIfIdle();
			}
		};

		new Thread() {
			@Override
			public void run() {
				// The server gets a copy whose local pictures are Base64 JPEG; http thumbs are
				// pictures it already serves and go as they are.
				ThreadInfoDetail copy = new ThreadInfoDetail();
				copy.setThreadId(info.getThreadId());
				copy.setBabyId(info.getBabyId());
				copy.setType(info.getType());
				copy.setTime(info.getTime());
				copy.setTitle(info.getTitle());
				List<String> thumbs = new ArrayList<String>();
				if (info.getThumbs() != null) {
					for (String thumb : info.getThumbs()) {
						if (thumb.startsWith("file://")) {
							thumb = encodePicture(thumb.substring("file://".length()));
							if (thumb == null) {
								handler.sendMessage(handler.obtainMessage(0,
										new BusinessException("图片读取失败")));
								return;
							}
						}
						thumbs.add(thumb);
					}
				}
				copy.setThumbs(thumbs);
				Business.Instance().SendThreadAsyn(copy, handler);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * JPEG at quality 80, Base64-encoded, as the head picture is. null when the file can't be
	 * decoded.
	 */
	private static String encodePicture(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bao);
		bitmap.recycle();
		return Base64.encode(bao.toByteArray());
	}

	private void stopIfIdle() {
		for (ThreadInfoDetail iter : mSending) {
			if (iter.getSendingState() == 1) {
				return;
			}
		}
		stopSelf();
	}
}
