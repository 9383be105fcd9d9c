/*
 * Shows a baby's picture and weekly-report history as a pull-to-refresh list, with a header row
 * for the baby's profile and background image. It launches capture, gallery, weekly-maker and
 * background-crop flows and handles their results. On start it loads the baby list through
 * Business; a successful load calls onBabyChanged, which fetches the first page of threads, and
 * later pulls fetch more pages. Send progress from other components arrives as broadcasts on the
 * EX_notifyEvent action. NotifyEventRecver passes these to HistoryAdapter, which merges locally
 * tracked sending threads with server pages by matching send time.
 */
package cn.lorreno.babypic.sendhistory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorreno.babypic.BabyApp;
import cn.lorreno.babypic.BabyInfoEditActivity;
import cn.lorreno.babypic.R;
import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;
import cn.lorreno.babypic.dialog.BabyHeaderPicSelectDialog;
import cn.lorreno.babypic.newpictures.NewPicturesActivity;
import cn.lorreno.babypic.newpictures.NewPicturesService;
import cn.lorreno.babypic.ultils.BaseHandler;
import cn.lorreno.babypic.ultils.DateTimeUltil;
import cn.lorreno.babypic.ultils.PreferencesHelper;
import cn.lorreno.babypic.ultils.Util;
import cn.lorreno.babypic.weekly.WeeklyMakerActivity;
import cn.lorreno.babypic.weekly.WeeklyShowActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SendHistoryActivity extends Activity implements DialogInterface.OnDismissListener,
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	public static final String TAG = SendHistoryActivity.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each flow
	 * needs its own distinct value in the 1000–1005 range.
	 */
	private final int REQUEST_CODE_BASE = 1000;
	private final int REQUEST_CODE_takepicture = REQUEST_CODE_BASE;
	private final int REQUEST_CODE_selectphoto = REQUEST_CODE_BASE + 1;
	private final int REQUEST_CODE_exit = REQUEST_CODE_BASE + 2;
	private final int REQUEST_CODE_takepicture_4bg = REQUEST_CODE_BASE + 3;
	private final int REQUEST_CODE_selectphoto_4bg = REQUEST_CODE_BASE + 4;
	private final int REQUEST_CODE_zoomresult_4bg = REQUEST_CODE_BASE + 5;

	/**
	 * Page size passed to GetThreadListAsyn on every refresh, both for a full reload and for
	 * loading older entries.
	 */
	private final int Get_Thread_List_COUNT = 10;

	private PullToRefreshListView mPullToRefreshListView = null;
	/**
	 * Guard flags that stop a second thread-list or baby-list request from starting while one is
	 * still pending. Each is cleared in both the success and failure branches of its handler.
	 */
	private boolean mIsRefreshing = false;
	private boolean mIsRefreshingBaby = false;
	private HistoryAdapter mHistoryAdapter = null;
	/**
	 * Current time in seconds since the epoch, taken once in onCreate and used as "today" for
	 * every date and age label the adapter draws.
	 */
	private long mToday = -1;

	private final File PHOTO_DIR = new File(Environment
			.getExternalStorageDirectory()
			+ "/DCIM/Camera");
	private final String PHOTO_DIR_LC = Environment.getExternalStorageDirectory()
			+ "/DCIM/Camera/LorreNo";
	/**
	 * Output Uri for a camera shot taken for the background. It is kept so the crop step can read
	 * it when REQUEST_CODE_takepicture_4bg returns.
	 */
	private Uri phoneCameraUri;
	private String mTakePictureUri = null;
	private AlertDialog mSeletectAlertDialog = null;

	/**
	 * mBgFileUri is the committed background shown in the header row and persisted under BG_SAVED.
	 * mBgFileUriEditing is the crop target, and it only becomes mBgFileUri after the crop returns
	 * RESULT_OK.
	 */
	private String mBgFileUri = null;
	private String mBgFileUriEditing = null;
	private final static String BG_SAVED = "BG_SAVED";
	private NotifyEventRecver mNotifyEventRecver = new NotifyEventRecver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_history_activity);

		mIsRefreshing = false;
		mIsRefreshingBaby = false;
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.refresh_layout);
		mHistoryAdapter = new HistoryAdapter(this);
		// The adapter is seeded with the service's in-flight sends before any server page arrives,
		// so setContent can put them back on top of each fresh page.
		mHistoryAdapter.setSending(NewPicturesService.getSending());
		mPullToRefreshListView.setAdapter(mHistoryAdapter);
		mPullToRefreshListView.setOnRefreshListener(this);
		ListView mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setCacheColorHint(getResources().getColor(R.color.transparent));
		mListView.setDivider(new ColorDrawable());
		setTitle(R.string.send_history_title);

		// Dividing the millisecond clock by 1000 gives seconds, the unit used with the birthday
		// seconds and thread times in the date labels.
		mToday = new Date().getTime() / 1000;

		mBgFileUri = PreferencesHelper.getString(this, BG_SAVED);
		initBroadcase();
		// Baby info must load first. Its success path calls onBabyChanged(true), and that starts
		// the first thread-list fetch.
		updateBabyInfo(false);
	}

	/**
	 * fromList is true when a list gesture started the request, so the pull-to-refresh spinner is
	 * shown. Either way it is stopped with onRefreshComplete when the handler runs.
	 */
	private void updateBabyInfo(boolean fromList) {
		if (!mIsRefreshingBaby) {
			mIsRefreshingBaby = true;
			if (fromList) {
				mPullToRefreshListView.setRefreshing();
			}
			Business.Instance().GetBabyListAsyn(new BaseHandler() {
				@Override
				public void handleBusiness(Message msg) {
					switch (msg.what) {
					// what == 1 is the success result. The baby list is stored in BabyApp, and
					// onBabyChanged then either reloads the history or opens baby creation when
					// there is still no current baby.
					case 1:
						mIsRefreshingBaby = false;
						mPullToRefreshListView.onRefreshComplete();
						BabyApp.setBabyInfos((ArrayList) msg.obj);
						onBabyChanged(true);
						break;
					default:
						mIsRefreshingBaby = false;
						mPullToRefreshListView.onRefreshComplete();
						// The failure message depends on whether a baby was loaded earlier: an id
						// of -1 means no baby info exists yet.
						if (BabyApp.getBabyInfo_ID() == -1) {
							Toast.makeText(SendHistoryActivity.this,
									R.string.send_history_get_babyinfo_fail,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SendHistoryActivity.this,
									R.string.send_history_get_list_fail,
									Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bSet = true;
		switch (item.getItemId()) {
		case R.id.new_capture:
			// Without a current baby the capture menu just retries loading baby info, since every
			// capture flow needs a baby id.
			if (BabyApp.getBabyInfo_ID() == -1) {
				updateBabyInfo(false);
			} else {
				showSelectDialog();
			}
			break;
		default:
			bSet = super.onOptionsItemSelected(item);
			break;
		}
		return bSet;
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver that onCreate registered, so broadcasts stop reaching the
		// adapter once the activity is gone.
		deinitBroadcase();
		super.onDestroy();
	}

	/**
	 * Thread type 0 opens the picture detail screen and type 1 opens the weekly show screen. Both
	 * get the whole ThreadInfoDetail as an extra.
	 */
	public void clickHistoryItem(ThreadInfoDetail info) {
		if (BabyApp.getBabyInfo_ID() == -1) {
			updateBabyInfo(false);
		} else {
			if (info.getType() == 0) {
				Intent intent = new Intent(this, PictureDetailActivity.class);
				intent.putExtra("EX_ThreadInfoDetail", info);
				startActivity(intent);
			} else if (info.getType() == 1) {
				Intent intent = new Intent(this, WeeklyShowActivity.class);
				intent.putExtra("EX_ThreadInfoDetail", info);
				startActivity(intent);
			} else {
				Log.e(TAG, "Unkonw type:" + info.getType() + "!");
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		startRefresh(true, true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		startRefresh(false, true);
	}

	/**
	 * refreshAll reloads from the newest entry, while false asks for entries older than the last
	 * one in the list. With no baby id the request turns into a baby-info load, and that load
	 * triggers its own full refresh when it succeeds.
	 */
	private void startRefresh(boolean refreshAll, boolean fromList) {
		if (BabyApp.getBabyInfo_ID() == -1) {
			updateBabyInfo(fromList);
		} else {
			if (!mIsRefreshing) {
				mIsRefreshing = true;
				if (fromList) {
					mPullToRefreshListView.setRefreshing();
				}
				// lastId -1 asks for the newest page and replaces the list. Otherwise the adapter
				// asks for ids below the oldest shown, e.g. last id 57 becomes 56, and the page is
				// appended. A pull-up on an empty list therefore turns into a full reload.
				final long lastId = refreshAll ? -1
						: mHistoryAdapter.getOldestThreadId();
				final boolean isToAdd = lastId != -1;
				Business.Instance().GetThreadListAsyn(
						BabyApp.getBabyInfo_ID(), Get_Thread_List_COUNT,
						lastId, new BaseHandler() {
							@Override
							public void handleBusiness(Message msg) {
								switch (msg.what) {
								case 1: {
									mIsRefreshing = false;
									mPullToRefreshListView.onRefreshComplete();
									@SuppressWarnings("unchecked")
									List<ThreadInfoDetail> infoDetails = (List<ThreadInfoDetail>) msg.obj;
									mHistoryAdapter.setContent(infoDetails,
											isToAdd);
								}
									break;
								default:
									mIsRefreshing = false;
									mPullToRefreshListView.onRefreshComplete();
									Toast.makeText(SendHistoryActivity.this,
											R.string.send_history_get_list_fail,
											Toast.LENGTH_LONG).show();
									break;
								}
							}
						});
			}
		}
	}

	/**
	 * The name comes from the current time to the second, so two shots in the same second get the
	 * same name. Background pictures go to the LorreNo subfolder, which is created when it is
	 * missing.
	 */
	private String getPhotoFileName(boolean isBG) {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		String fn = dateFormat.format(date) + ".jpg";
		final File pathToSave;
		// Normal captures go straight into DCIM/Camera. onClick creates that folder before calling
		// this.
		if (!isBG)
			pathToSave = new File(PHOTO_DIR, fn);
		else {
			final File pathToSavePhoto = new File(PHOTO_DIR_LC);
			if (!pathToSavePhoto.exists()) {// 目录不存在
				pathToSavePhoto.mkdirs();
			}
			pathToSave = new File(PHOTO_DIR_LC, fn);
		}
		return pathToSave.getPath();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// With no baby loaded, every click except the background retries the baby-info load. The
		// header is also let through when BabyApp reports no baby, so the user can reach the
		// profile editor to create one.
		if (BabyApp.getBabyInfo_ID() == -1 && R.id.background != id) {
			if (R.id.baby_header_container != id || !BabyApp.getBabyInfo_noBaby()) {
				updateBabyInfo(false);
				return;
			}
		}
		switch (id) {
		case R.id.takepicture: {
			dismissSelectDialog();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (!PHOTO_DIR.exists()) {
				PHOTO_DIR.mkdirs();
			}
			// The path is kept in a field, because the camera result Intent is not read for the
			// file location.
			mTakePictureUri = "file://" + getPhotoFileName(false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(mTakePictureUri));
			startActivityForResult(intent, REQUEST_CODE_takepicture);
		}
			break;
		case R.id.selectphoto: {
			dismissSelectDialog();
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_selectphoto);
		}
			break;
		case R.id.genweekly: {
			dismissSelectDialog();
			Intent intent = new Intent(this, WeeklyMakerActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.history_item_click: {
			// The click target carries the HistoryViewHolder set in getView. The holder's list
			// position is turned back into a thread through getItem, which subtracts one for the
			// header row.
			if (v.getTag() == null
					|| !(v.getTag() instanceof HistoryAdapter.HistoryViewHolder)) {
				Log.e(TAG, "R.id.history_item_click not correct :" + v.getTag());
			} else {
				HistoryAdapter.HistoryViewHolder holder = (HistoryAdapter.HistoryViewHolder) v.getTag();
				Object object = mHistoryAdapter.getItem(holder.getPosition());
				ThreadInfoDetail info = (object == null || !(object instanceof ThreadInfoDetail)) ? null
						: (ThreadInfoDetail) object;
				if (info == null) {
					Log.e(TAG, "Can not get ThreadInfoDetail");
				} else {
					clickHistoryItem(info);
				}
			}
		}
			break;
		case R.id.resend_pictures: {
			Object object = v.getTag();
			if (object == null || !(object instanceof ThreadInfoDetail)) {
				Log.e(TAG, "R.id.resend_pictures not correct :" + v.getTag());
			} else {
				ThreadInfoDetail infoDetail = (ThreadInfoDetail) object;
				// Only a failed send (state 3) can be resent. The row is first marked as sending
				// through the same path a broadcast would use, so the UI updates before the
				// service starts.
				if (infoDetail.getSendingState() == 3) {
					Intent intent = new Intent(this, NewPicturesService.class);
					intent.putExtra("EX_ThreadInfoDetail", infoDetail);
					mHistoryAdapter.dealSending(infoDetail,
							SendHistoryActivity.EX_notifyEvent_ThreadChanged_Sending);
					startService(intent);
				} else {
					Log.e(TAG, "R.id.resend_pictures not correct state:"
							+ infoDetail.getSendingState());
				}
			}
		}
			break;
		case R.id.background: {
			bgPicSelectDialog.show(getFragmentManager(), "BabyHeaderPicSelectDialog");
		}
			break;
		case R.id.baby_header_container: {
			Intent intent = new Intent(this, BabyInfoEditActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.new_capture: {
			showSelectDialog();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Background picker dialog. Both choices start activities whose results come back through
	 * onActivityResult, where they go on to the crop step.
	 */
	BabyHeaderPicSelectDialog bgPicSelectDialog = new BabyHeaderPicSelectDialog("更换背景图") {
		@Override
		public void fromPhoneListClick() {
			Intent intent = new Intent(
					Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			SendHistoryActivity.this.startActivityForResult(intent, REQUEST_CODE_selectphoto_4bg);
		}

		@Override
		public void fromPhoneCameraClick() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes into a fresh, randomly named file in the app cache. The file is
			// created beforehand, and a failure to create it is ignored.
			String photoPath = Util.getCachePath(SendHistoryActivity.this)
					+ UUID.randomUUID().toString();
			File photoFile = new File(photoPath);
			if (!photoFile.exists()) {
				try {
					photoFile.createNewFile();
				} catch (IOException e) {
				}
			}
			phoneCameraUri = Uri.fromFile(photoFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, phoneCameraUri);
			SendHistoryActivity.this.startActivityForResult(intent, REQUEST_CODE_takepicture_4bg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			Intent data) {
		Cursor cursor;
		Intent intent;
		ArrayList<String> picts;
		switch (requestCode) {
		case REQUEST_CODE_takepicture: {
			if (resultCode == RESULT_OK) {
				picts = new ArrayList<String>();
				// A camera shot yields one picture, sent to NewPicturesActivity as a one-item list
				// under EXT_PICTURES.
				picts.add(mTakePictureUri);
				intent = new Intent(this, NewPicturesActivity.class);
				intent.putStringArrayListExtra("EXT_PICTURES", picts);
				startActivity(intent);
			}
		}
			break;
		case REQUEST_CODE_selectphoto: {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				// The picked content Uri is resolved to a file path through the media DATA column.
				// A null cursor or an empty cursor ends the case without opening
				// NewPicturesActivity.
				cursor = getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor == null) {
					break;
				}
				picts = new ArrayList<String>();
				if (!cursor.moveToFirst()) {
					cursor.close();
					break;
				}
				while (true) {
					String imgPath = cursor.getString(0);
					picts.add("file://" + imgPath);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					} else {
						break;
					}
				}
				cursor.close();
				intent = new Intent(this, NewPicturesActivity.class);
				intent.putStringArrayListExtra("EXT_PICTURES", picts);
				startActivity(intent);
			}
		}
			break;
		case REQUEST_CODE_exit: {
			// The create-baby screen answers ExitAppResultCode when the user quits there. Getting
			// it closes this activity as well.
			if (resultCode == BabyInfoEditActivity.ExitAppResultCode) {
				finish();
			}
		}
			break;
		case REQUEST_CODE_takepicture_4bg: {
			if (resultCode == RESULT_OK && phoneCameraUri != null) {
				// The picture is cropped into a new file in the LorreNo folder. mBgFileUriEditing
				// holds this pending target until the crop returns.
				mBgFileUriEditing = "file://" + getPhotoFileName(true);
				startPhotoZoom(phoneCameraUri, Uri.parse(mBgFileUriEditing));
			}
		}
			break;
		case REQUEST_CODE_selectphoto_4bg: {
			// Gallery results for the background go through the same crop step as camera shots. A
			// null Intent or null Uri ends the case.
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri == null) {
					break;
				}
				mBgFileUriEditing = "file://" + getPhotoFileName(true);
				startPhotoZoom(uri, Uri.parse(mBgFileUriEditing));
			}
		}
			break;
		case REQUEST_CODE_zoomresult_4bg: {
			// Only a successful crop commits the new background. Committing saves it to
			// preferences so onCreate restores it, and redraws the header row. A cancelled crop
			// leaves the old background in place.
			if (resultCode == RESULT_OK && mBgFileUriEditing != null) {
				mBgFileUri = mBgFileUriEditing;
				PreferencesHelper.set(this, BG_SAVED, mBgFileUri);
				mHistoryAdapter.notifyDataSetChanged();
			}
		}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Inflates a fresh popup each time and sends its three buttons to onClick. Any dialog still
	 * showing is dismissed first, so only one is open.
	 */
	private void showSelectDialog() {
		View v = LayoutInflater.from(this).inflate(
				R.layout.send_history_action_popup, null);
		View view = v.findViewById(R.id.takepicture);
		view.setOnClickListener(this);
		view = v.findViewById(R.id.selectphoto);
		view.setOnClickListener(this);
		view = v.findViewById(R.id.genweekly);
		view.setOnClickListener(this);

		if (mSeletectAlertDialog != null) {
			mSeletectAlertDialog.dismiss();
			mSeletectAlertDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.Theme_Transparent));
		mSeletectAlertDialog = builder.create();
		mSeletectAlertDialog.setOnDismissListener(this);
		mSeletectAlertDialog.setView(v);
		mSeletectAlertDialog.show();
	}

	private void dismissSelectDialog() {
		if (mSeletectAlertDialog != null) {
			mSeletectAlertDialog.dismiss();
			mSeletectAlertDialog = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Also clears the field when the user closes the dialog, so dismissSelectDialog never
		// dismisses a dialog that is already gone.
		mSeletectAlertDialog = null;
	}

	/**
	 * With a baby id the history is redrawn, and optionally fully reloaded. Without one the
	 * profile editor opens in create mode, and its result comes back as REQUEST_CODE_exit.
	 */
	public void onBabyChanged(boolean needRefresh) {
		if (BabyApp.getBabyInfo_ID() != -1) {
			mHistoryAdapter.notifyDataSetChanged();
			if (needRefresh) {
				startRefresh(true, false);
			}
		} else {
			Intent intent = new Intent(this, BabyInfoEditActivity.class);
			intent.putExtra("IsCreatInfo", true);
			startActivityForResult(intent, REQUEST_CODE_exit);
		}
	}

	/**
	 * Every broadcast uses this string both as the action and as the key of its int event code.
	 * Codes 1–3 are turned into sending states 1–3 by HistoryAdapter.dealSending.
	 */
	public static final String EX_notifyEvent = "EX_notifyEvent";
	public static final int EX_notifyEvent_BabyChanged = 0;
	public static final int EX_notifyEvent_ThreadChanged_Sending = 1;
	public static final int EX_notifyEvent_ThreadChanged_Sent_Success = 2;
	public static final int EX_notifyEvent_ThreadChanged_Sent_Fail = 3;
	public static final int EX_notifyEvent_ThreadChanged_Delete = 4;

	public static void notifyBabyChanged(Context con) {
		Intent intent = new Intent(EX_notifyEvent);
		intent.putExtra(EX_notifyEvent, EX_notifyEvent_BabyChanged);
		con.sendBroadcast(intent);
	}

	public static void notifyThreadChanged(Context con,
			ThreadInfoDetail infoDetail, int event) {
		Intent intent = new Intent(EX_notifyEvent);
		intent.putExtra(EX_notifyEvent, event);
		intent.putExtra("EX_ThreadInfoDetail", infoDetail);
		con.sendBroadcast(intent);
	}

	private void initBroadcase() {
		registerReceiver(mNotifyEventRecver, new IntentFilter(EX_notifyEvent));
	}

	private void deinitBroadcase() {
		unregisterReceiver(mNotifyEventRecver);
	}

	/**
	 * The thread detail extra is read for every event but only used by the thread events. The
	 * baby-changed event redraws the list without reloading it.
	 */
	public class NotifyEventRecver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ThreadInfoDetail infoDetail = (ThreadInfoDetail) intent
					.getSerializableExtra("EX_ThreadInfoDetail");
			int event = intent.getIntExtra(EX_notifyEvent, -1);
			switch (event) {
			case EX_notifyEvent_BabyChanged:
				onBabyChanged(false);
				break;
			case EX_notifyEvent_ThreadChanged_Delete:
				mHistoryAdapter.deleContent(infoDetail);
				break;
			case EX_notifyEvent_ThreadChanged_Sending:
			case EX_notifyEvent_ThreadChanged_Sent_Success:
			case EX_notifyEvent_ThreadChanged_Sent_Fail:
				mHistoryAdapter.dealSending(infoDetail, event);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks a crop activity for a 360:300 (6:5) crop, scaled to 720×600 and written to outputUri.
	 * The result returns as REQUEST_CODE_zoomresult_4bg.
	 */
	public void startPhotoZoom(Uri uri,Uri outputUri) {   
		int DEFAULT_X = 360;
		int DEFAULT_Y = 300;
		Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(uri,"image/*")
				.putExtra("crop", "true").putExtra("aspectX", DEFAULT_X).putExtra("aspectY", DEFAULT_Y)
				.putExtra("outputX", DEFAULT_X * 2).putExtra("outputY", DEFAULT_Y * 2)
				.putExtra("noFaceDetection", true).putExtra("scale", true).putExtra("scaleUpIfNeeded", true)
				.putExtra("output", outputUri);
		startActivityForResult(intent, REQUEST_CODE_zoomresult_4bg);

	}

	/**
	 * Row 0 is always the background/profile header. With no threads, row 1 is the capture prompt.
	 * Otherwise row n shows mThreadList index n-1. mThreadListSending holds sends that are pending
	 * or failed, and these are matched to list entries by send time.
	 */
	public class HistoryAdapter extends BaseAdapter {
		private final int ITEM_RESERVED = 1;
		private final int TYPE_Background = 0;
		private final int TYPE_Capture = 1;
		private final int TYPE_Content_Picture = 2;
		private final int TYPE_Content_Weekly = 3;
		private final int TYPE_MAX_COUNT = TYPE_Content_Weekly + 1;

		private List<ThreadInfoDetail> mThreadList = null;
		private List<ThreadInfoDetail> mThreadListSending = null;
		private LayoutInflater mInflater;

		public HistoryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * isToAdd appends an older page. Otherwise the page replaces the list, and sending entries
		 * are put back on top. Entries in state 2 (sent) are dropped instead, since the server
		 * page now holds them. Each one goes to index 0, so sending A, B ends up shown as B, A.
		 */
		public void setContent(List<ThreadInfoDetail> info, boolean isToAdd) {
			if (isToAdd) {
				if (mThreadList == null) {
					mThreadList = new ArrayList<ThreadInfoDetail>();
				}
				if (info != null) {
					mThreadList.addAll(info);
				}
			} else {
				mThreadList = info;
				if (mThreadListSending != null) {
					Iterator<ThreadInfoDetail> iterator = mThreadListSending.iterator();
					while (iterator.hasNext()) {
						ThreadInfoDetail iter = iterator.next();
						if (mThreadList == null) {
							mThreadList = new ArrayList<ThreadInfoDetail>();
						}
						if (iter.getSendingState() == 2) {
							iterator.remove();
						} else {
							mThreadList.add(0, iter);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Removes the first match by thread id from both lists. The for-each loops break straight
		 * after removing, so they never go on over the changed list. The list is redrawn only when
		 * a shown row was removed.
		 */
		public void deleContent(ThreadInfoDetail info) {
			boolean isChanged = false;
			// deal with mThreadListSending
			if (mThreadListSending != null) {
				int location = 0;
				for (ThreadInfoDetail iter : mThreadListSending) {
					if (info.getThreadId() == iter.getThreadId()) {
						mThreadListSending.remove(location);
						break;
					}
					location++;
				}
			}

			// deal with mThreadList
			if (mThreadList != null) {
				int location = 0;
				for (ThreadInfoDetail iter : mThreadList) {
					if (info.getThreadId() == iter.getThreadId()) {
						mThreadList.remove(location);
						isChanged = true;
						break;
					}
					location++;
				}

				if (isChanged)
					notifyDataSetChanged();
			}
		}

		/**
		 * Copies the given entries into the sending list, which is created on first use. A null
		 * argument leaves it unchanged.
		 */
		public void setSending(List<ThreadInfoDetail> info) {
			if (info != null) {
				if (mThreadListSending == null) {
					mThreadListSending = new ArrayList<ThreadInfoDetail>();
				}
				for (ThreadInfoDetail iter : info) {
					mThreadListSending.add(iter);
				}
			}
		}

		/**
		 * The event is mapped to a sending state, and the tracked entry with the same send time is
		 * updated. On success that entry leaves the sending list. An entry not yet tracked is
		 * added there only for a Sending event, but in every case an unmatched entry is put at the
		 * top of the shown list. The shown entry with that time then gets the state and the thread
		 * id.
		 */
		private void dealSending(ThreadInfoDetail info, int event) {
			if (mThreadListSending == null) {
				mThreadListSending = new ArrayList<ThreadInfoDetail>();
			}
			int sendingState = 0;
			switch (event) {
			case EX_notifyEvent_ThreadChanged_Sending:
				sendingState = 1;
				break;
			case EX_notifyEvent_ThreadChanged_Sent_Success:
				sendingState = 2;
				break;
			case EX_notifyEvent_ThreadChanged_Sent_Fail:
				sendingState = 3;
				break;
			default:
				break;
			}
			boolean isChanged = false;
			for (ThreadInfoDetail iter : mThreadListSending) {
				if (iter.getTime() == info.getTime()) {
					iter.setSendingState(sendingState);
					if (event == EX_notifyEvent_ThreadChanged_Sent_Success) {
						mThreadListSending.remove(iter);
					}
					isChanged = true;
					break;
				}
			}
			if (!isChanged
					&& event == EX_notifyEvent_ThreadChanged_Sending) {
				mThreadListSending.add(info);
			}
			if (!isChanged) {
				if (mThreadList == null) {
					mThreadList = new ArrayList<ThreadInfoDetail>();
				}
				mThreadList.add(0, info);
				isChanged = true;
			}

			// This loop finds the shown copy with the same send time and gives it the new state
			// and the thread id from the event, which also covers an entry just added at index 0.
			if (isChanged) {
				for (ThreadInfoDetail iter : mThreadList) {
					if (iter.getTime() == info.getTime()) {
						iter.setSendingState(sendingState);
						iter.setThreadId(info.getThreadId());
						notifyDataSetChanged();
						break;
					}
				}
			}
		}

		public int getContentCount() {
			return (mThreadList != null) ? mThreadList.size() : 0;
		}

		/**
		 * An empty list still reserves one row for the capture prompt, so the count is 2 with no
		 * threads and 6 with five.
		 */
		@Override
		public int getCount() {
			int cnt = getContentCount();
			cnt = (cnt <= 0) ? ITEM_RESERVED : cnt;
			return cnt + 1;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			int type = TYPE_Content_Picture;
			// Position 1 is the capture prompt only when there is no content. Otherwise the case
			// falls through to default, and the row type follows the thread type: 0 is a picture,
			// anything else is weekly.
			switch (position) {
			case 0:
				type = TYPE_Background;
				break;
			case 1:
				if (getContentCount() == 0) {
					type = TYPE_Capture;
					break;
				}
			default:
				type = (mThreadList.get(position - 1).getType() == 0) ? TYPE_Content_Picture
						: TYPE_Content_Weekly;
				break;
			}
			return type;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Gives the id just below the last entry, for paging older threads, or -1 when the list is
		 * empty. A last entry whose id is itself -1 also yields -1.
		 */
		public long getOldestThreadId() {
			long threadId = -1;
			if (mThreadList != null && mThreadList.size() > 0) {
				threadId = mThreadList.get(mThreadList.size() - 1)
						.getThreadId();
			}
			return (threadId == -1) ? threadId : (threadId - 1);
		}

		@Override
		public Object getItem(int position) {
			return ((mThreadList == null) || (position - 1) >= mThreadList
					.size()) ? null : mThreadList.get(position - 1);
		}

		/**
		 * For row n ≥ 2 this gives the send time of the entry on the row above, e.g. row 3 reads
		 * index 1. The date layout compares against it, while the first content row gets -1.
		 */
		public long getNextSendTime(int position) {
			if (getContentCount() != 0 && position > ITEM_RESERVED) {
				return mThreadList.get(position - ITEM_RESERVED - 1).getTime();
			} else {
				return -1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			boolean isWeekly = true;

			// A picture row clears isWeekly and falls through into the shared content branch.
			// Weekly rows enter it through default. The view-type count keeps a recycled view on
			// the same layout.
			switch (getItemViewType(position)) {
			case TYPE_Background:
				view = getViewBackground(convertView, parent);
				break;
			case TYPE_Capture:
				view = getViewCapture(convertView, parent);
				break;
			case TYPE_Content_Picture:
				isWeekly = false;
			default:
				HistoryViewHolder holder;
				if (convertView == null) {
					convertView = mInflater
							.inflate(
									isWeekly ? R.layout.send_history_item_weekly
											: R.layout.send_history_item, null);
					holder = new HistoryViewHolder(convertView);
					convertView.setTag(holder);

					// The holder is also set as the tag of the click target, so onClick can find
					// the row position behind a tap.
					View history_item_click = convertView
							.findViewById(R.id.history_item_click);
					history_item_click.setTag(holder);
					history_item_click.setOnClickListener(SendHistoryActivity.this);
				} else {
					holder = (HistoryViewHolder) convertView.getTag();
				}

				ThreadInfoDetail info = mThreadList.get(position - 1);
				holder.setBaseInfo(position, info);
				holder.setDate(mToday, BabyApp.getBabyInfo_BirthdaySeconds(),
						info.getTime(), mHistoryAdapter
								.getNextSendTime(position));
				if (isWeekly) {
					holder.setContent4Weekly(info.getThumbs(),
							info.getTitle());
				} else {
					holder.setContent4Picture(info.getThumbs(),
							info.getTitle());
				}
				view = convertView;
				break;
			}
			return view;
		}

		/**
		 * Rebinds name, age, header photo and background on every call, so notifyDataSetChanged
		 * after a baby or background change refreshes this row. Click listeners send the header
		 * and background to onClick.
		 */
		private View getViewBackground(View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.send_history_item_background, null);
			}

			TextView baby_name = (TextView) convertView
					.findViewById(R.id.baby_name);
			baby_name.setText(BabyApp.getBabyInfo_Nickname());

			TextView baby_old = (TextView) convertView
					.findViewById(R.id.baby_old);
			baby_old.setText(DateTimeUltil.getBabyOldStr(SendHistoryActivity.this,
					mToday, BabyApp.getBabyInfo_BirthdaySeconds()));

			ImageView baby_header = (ImageView) convertView
					.findViewById(R.id.baby_header);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.showImageForEmptyUri(
							R.drawable.lorreno_baby_bianji_user_head_moren)
					.showImageOnFail(
							R.drawable.lorreno_baby_bianji_user_head_moren)
					.showImageOnLoading(
							R.drawable.lorreno_baby_bianji_user_head_moren)
					.imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader.getInstance().displayImage(
					BabyApp.getBabyInfo_HeadUrl(), baby_header, options);

			View baby_header_container = convertView
					.findViewById(R.id.baby_header_container);
			baby_header_container.setOnClickListener(SendHistoryActivity.this);

			ImageView background = (ImageView) convertView
					.findViewById(R.id.background);
			background.setOnClickListener(SendHistoryActivity.this);
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.showImageForEmptyUri(
							R.drawable.lorreno_baby_bianji_user_head_n)
					.showImageOnFail(
							R.drawable.lorreno_baby_bianji_user_head_n)
					.showImageOnLoading(
							R.drawable.lorreno_baby_bianji_user_head_n)
					.imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader.getInstance().displayImage(mBgFileUri, background,
					options);

			return convertView;
		}

		private View getViewCapture(View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.send_history_item_capture, null);
				View new_capture = convertView.findViewById(R.id.new_capture);
				new_capture.setOnClickListener(SendHistoryActivity.this);
			}
			return convertView;
		}

		/**
		 * Caches the child views of a content row. The resend button exists only in some row
		 * layouts, so every use of it is null-checked.
		 */
		public class HistoryViewHolder {
			private int mPosition;
			/**
			 * Starts at -1 so the first setBaseInfo always sets the resend button's visibility.
			 * After that the visibility changes only when the row's sending state changes.
			 */
			private int mSendState = -1;
			private ThreadInfoDetail mInfoDetail = null;
			private View iterm_extern_margin;
			private SendHistoryDateLayout date_layout;
			private SendHistoryPicturesLayout pictures_layout;
			private ImageView thumb_nail;
			private TextView picture_text;
			private TextView picture_count;
			private TextView resend_pictures;

			public HistoryViewHolder(View convertView) {
				iterm_extern_margin = convertView
						.findViewById(R.id.iterm_extern_margin);
				date_layout = (SendHistoryDateLayout) convertView
						.findViewById(R.id.date_layout);
				pictures_layout = (SendHistoryPicturesLayout) convertView
						.findViewById(R.id.pictures_layout);
				thumb_nail = (ImageView) convertView
						.findViewById(R.id.thumb_nail);
				picture_text = (TextView) convertView
						.findViewById(R.id.picture_text);
				picture_count = (TextView) convertView
						.findViewById(R.id.picture_count);
				resend_pictures = (TextView) convertView
						.findViewById(R.id.resend_pictures);
				if (resend_pictures != null) {
					resend_pictures.setOnClickListener(SendHistoryActivity.this);
				}
			}

			public int getPosition() {
				return mPosition;
			}

			public int getSendingState() {
				return mSendState;
			}

			public void setBaseInfo(int position, ThreadInfoDetail infoDetail) {
				mPosition = position;
				mInfoDetail = infoDetail;

				if (resend_pictures != null) {
					// The button's tag is the current thread, so a resend click in onClick works
					// on whichever entry this recycled row now shows.
					resend_pictures.setTag(mInfoDetail);
					int sendingState = infoDetail.getSendingState();
					if (mSendState != sendingState) {
						mSendState = sendingState;
						if (mSendState == 3) {
							resend_pictures.setVisibility(View.VISIBLE);
						} else {
							resend_pictures.setVisibility(View.GONE);
						}
					}
				}
			}

			public void setDate(long today, long birday, long sendday,
					long next_sendday) {
				// The spacer above the row is shown or hidden according to what the date layout's
				// setContent returns.
				if (date_layout.setContent(today, birday, sendday, next_sendday)) {
					iterm_extern_margin.setVisibility(View.VISIBLE);
				} else {
					iterm_extern_margin.setVisibility(View.GONE);
				}
			}

			public void setContent4Picture(List<String> pictures,
					String picture_text) {
				int picCnt = pictures_layout.setContent(pictures);
				this.picture_text.setText(picture_text);
				// The count label appears only when more than one picture is shown, e.g. 3
				// pictures gives the formatted count and 1 hides it.
				if (picCnt > 1) {
					picture_count.setText(String.format(
							getString(R.string.send_history_picture_count),
							picCnt));
					picture_count.setVisibility(View.VISIBLE);
				} else {
					picture_count.setVisibility(View.GONE);
				}
			}

			public void setContent4Weekly(List<String> thumb_nail,
					String picture_text) {
				// Weekly rows show only the first thumbnail, and an empty thumbnail list loads no
				// image.
				if (thumb_nail.size() > 0) {
					ImageLoader.getInstance().displayImage(thumb_nail.get(0),
							this.thumb_nail);
				}
				this.picture_text.setText(picture_text);
			}
		}
	}
}
