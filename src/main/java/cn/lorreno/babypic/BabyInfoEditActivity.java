/*
 * Edits the current baby's profile, or creates a new one when the IsCreatInfo extra is true. Each
 * row opens a picker activity under its own request code, and onActivityResult writes the returned
 * text into that row's TextView. The avatar comes from the gallery or the camera and passes
 * through the system crop activity; the cropped bitmap is shown, shrunk, JPEG-encoded and kept as
 * Base64. Committing rebuilds a BabyInfo from the displayed text and sends it to Business
 * asynchronously. On success it stores the result through BabyApp.setBabyInfo and notifies
 * SendHistoryActivity.
 */
package cn.lorreno.babypic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.BusinessException;
import cn.lorreno.babypic.civil.data.BabyInfo;
import cn.lorreno.babypic.dialog.BabyHeaderPicSelectDialog;
import cn.lorreno.babypic.sendhistory.SendHistoryActivity;
import cn.lorreno.babypic.ultils.BaseHandler;
import cn.lorreno.babypic.ultils.ProgressBarPopup;
import cn.lorreno.babypic.ultils.Util;

import com.hsview.utils.Base64;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class BabyInfoEditActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes tell onActivityResult which child activity answered. ExitAppResultCode is
	 * instead a result code returned to the caller when the user quits without any stored baby.
	 */
	public static final int BirthdayRequestCode = 1001;
	public static final int SexRequestCode = 1002;
	public static final int AnimalRequestCode = 1003;
	public static final int PicCameraRequestCode = 1004;
	public static final int CameraListRequestCode = 1005;
	public static final int UploadPicRequestCode = 1006;
	public static final int ExitAppResultCode = 1007;
	public static final int NameRequestCode = 1011;
	public static final int NicknameRequestCode = 1012;

	private RelativeLayout mUserPic;
	private RelativeLayout mName;
	private RelativeLayout mNickName;
	private RelativeLayout mGender;
	private RelativeLayout mYearOfAnimal;
	private RelativeLayout mBirthday;
	private TextView tv_birthday;
	private TextView tv_sex;
	private TextView tv_animal;
	private ImageView img_header;
	private TextView tv_name;
	private TextView tv_nickname;
	/**
	 * Base64 JPEG of the cropped avatar. It stays null until a crop returns a bitmap, and commit
	 * sends whatever it holds as headpicdata.
	 */
	private String mBabyPicHeader;
	/**
	 * True means create mode: fields start with the layout's defaults and commit calls
	 * CreateBabyAsyn instead of EditBabyAsyn.
	 */
	private boolean mIsCreatInfo;
	/**
	 * Held in a field because ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT writes the photo to this
	 * file, and the result intent need not carry it.
	 */
	private Uri phoneCameraUri;


	/**
	 * The two dialog choices start the gallery or the camera; their results return under
	 * CameraListRequestCode and PicCameraRequestCode.
	 */
	BabyHeaderPicSelectDialog babyHeaderPicSelectDialog = new BabyHeaderPicSelectDialog("更换头像") {
		@Override
		public void fromPhoneListClick() {
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			BabyInfoEditActivity.this.startActivityForResult(intent, CameraListRequestCode);
		}
		@Override
		public void fromPhoneCameraClick() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A random UUID file name in the app cache keeps each capture separate. The file is
			// created empty beforehand, and a creation failure is ignored while the URI still
			// points at the path.
			String _path = Util.getCachePath(BabyInfoEditActivity.this) + UUID.randomUUID().toString();
			File photoFile = new File(_path);
			if (!photoFile.exists()) {
				try {
					photoFile.createNewFile();
				} catch (IOException e) {
				}
			}
			phoneCameraUri = Uri.fromFile(photoFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, phoneCameraUri);
			BabyInfoEditActivity.this.startActivityForResult(intent, PicCameraRequestCode);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_info_update);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mIsCreatInfo = getIntent().getBooleanExtra("IsCreatInfo", false);
		mUserPic = (RelativeLayout) findViewById(R.id.user_pic);
		mName = (RelativeLayout) findViewById(R.id.name);
		mNickName = (RelativeLayout) findViewById(R.id.nickname);
		mGender = (RelativeLayout) findViewById(R.id.gender);
		mYearOfAnimal = (RelativeLayout) findViewById(R.id.yearofanimal);
		mBirthday = (RelativeLayout) findViewById(R.id.birthday);
		tv_birthday = (TextView)findViewById(R.id.baby_info_birthday);
		tv_sex = (TextView)findViewById(R.id.baby_info_sex);
		tv_animal = (TextView)findViewById(R.id.baby_info_animal);
		img_header = (ImageView)findViewById(R.id.baby_info_header);
		tv_name = (TextView)findViewById(R.id.baby_info_name);
		tv_nickname = (TextView)findViewById(R.id.baby_info_nickname);
		mUserPic.setOnClickListener(this);
		mName.setOnClickListener(this);
		mNickName.setOnClickListener(this);
		mGender.setOnClickListener(this);
		mYearOfAnimal.setOnClickListener(this);
		mBirthday.setOnClickListener(this);
		// In create mode initData is skipped, so nothing from the stored baby is shown.
		if(!mIsCreatInfo)
			initData(BabyApp.getBabyInfo());
	}

	/**
	 * A null baby only shows a toast and leaves every field as laid out.
	 */
	private void initData(BabyInfo babyInfo) {
		if(babyInfo == null)
			Toast.makeText(this, "获取信息失败", Toast.LENGTH_LONG).show();
		else{
			ImageLoader.getInstance().displayImage(babyInfo.getHeadUrl(), img_header);
			tv_name.setText(babyInfo.getName());
			tv_nickname.setText(babyInfo.getNickname());
			tv_sex.setText(getSex(babyInfo.getGender()));
			tv_animal.setText(getAnimal(babyInfo.getYearOfAnimal()));
			tv_birthday.setText(babyInfo.getBirthday());
		}
	}
	
	/**
	 * Gender 1 shows the male string; any other value shows the female string.
	 */
	private String getSex(int sex){
		return (sex==1?getResources().getString(R.string.update_baby_gender_male):getResources().getString(R.string.update_baby_gender_female));
	}
	
	/**
	 * Inverse of the int form: only text equal to the male string gives 1. Empty text, as in a
	 * fresh create form, gives 0.
	 */
	private int getSex(String sex){
		return (sex.equals(getResources().getString(R.string.update_baby_gender_male))?1:0);
	}
	
	private String getAnimal(int animal) {
		String[] animals = getResources().getStringArray(R.array.animal_list);
		// The value is used directly as an index, so a number outside animal_list throws
		// ArrayIndexOutOfBoundsException.
		return animals[animal];
	}

	
	/**
	 * Linear search of animal_list. Text not found returns 0, the same as the first entry, so an
	 * untouched create form sends 0.
	 */
	private int getAnimal(String animal){
		int flag = 0;
		String[] mList = getResources().getStringArray(R.array.animal_list);
				
		for(int i=0; i<mList.length; i++){
			if (animal.equals(mList[i])) {
				flag = i;
				break;
			}
		}
		return flag;		
	}
	
	
	/**
	 * With no stored baby, leaving needs confirmation, and confirming returns ExitAppResultCode to
	 * the caller. With a baby stored, it just finishes.
	 */
	private void exitApp(){
		if(BabyApp.getBabyInfo()==null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("还未创建宝宝资料，确定退出应用？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					setResult(ExitAppResultCode);
		            finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});
			// Not cancelable, so only the two buttons close the dialog.
			builder.setCancelable(false);
			builder.show();
		}
		else
			finish();
	}
	
    @Override
    public void onBackPressed() {
		// Back goes through exitApp, so the same confirmation applies as for the home button.
		exitApp();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.baby_edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				exitApp();
				break;
			case R.id.commit_baby_info:
				// Built from what the screen shows, not from the stored baby, so every field is
				// resent, including defaults never touched.
				final BabyInfo babyInfo = new BabyInfo();
				babyInfo.setBirthday(tv_birthday.getText().toString());
				babyInfo.setGender(getSex(tv_sex.getText().toString()));
				babyInfo.setName(tv_name.getText().toString());
				babyInfo.setNickname(tv_nickname.getText().toString());
				babyInfo.setYearOfAnimal(getAnimal(tv_animal.getText().toString()));
				babyInfo.setHeadpicdata(mBabyPicHeader);
				// Dismissed in the handler on both success and failure.
				final ProgressBarPopup pbp = new ProgressBarPopup(this);
				pbp.show();
				// Create mode: the server-assigned id and head URL are copied in before storing.
				// setBabyInfo then appends the baby unless an entry with that id already exists.
				if(mIsCreatInfo){
					Business.Instance().CreateBabyAsyn(babyInfo,
							new BaseHandler() {
							@Override
							public void handleBusiness(Message msg) {
								pbp.dismiss();
								// what == 1 carries the resulting BabyInfo in obj; any other value
								// carries a BusinessException.
								if (msg.what == 1) {
									BabyInfo res = (BabyInfo) msg.obj;
									babyInfo.setBabyId(res.getBabyId());
									babyInfo.setHeadUrl(res.getHeadUrl());
									BabyApp.setBabyInfo(babyInfo);
                            		SendHistoryActivity.notifyBabyChanged(BabyInfoEditActivity.this);
									Toast.makeText(BabyInfoEditActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
									finish();
								} else {
									BusinessException exp = (BusinessException) msg.obj;
									Util.showErrorToast(getApplicationContext(), exp);
								}
							}
						});
				}else{
					// Edit mode reuses the stored baby's id, so setBabyInfo updates that entry in
					// place. With no stored baby the id stays unset and the server refuses the edit.
					BabyInfo mInfo = BabyApp.getBabyInfo();
					if (mInfo != null)
						babyInfo.setBabyId(mInfo.getBabyId());
					Business.Instance().EditBabyAsyn(babyInfo,
							new BaseHandler() {
							@Override
							public void handleBusiness(Message msg) {
								pbp.dismiss();
								if (msg.what == 1) {
									BabyInfo res = (BabyInfo) msg.obj;
									// Only the head URL is taken from the reply; the id was
									// already copied from the stored baby.
									babyInfo.setHeadUrl(res.getHeadUrl());
									BabyApp.setBabyInfo(babyInfo);
                            		SendHistoryActivity.notifyBabyChanged(BabyInfoEditActivity.this);
									Toast.makeText(BabyInfoEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
									finish();
								} else {
									BusinessException exp = (BusinessException) msg.obj;
									Util.showErrorToast(getApplicationContext(), exp);
								}
							}
						});
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_pic:
				babyHeaderPicSelectDialog.show(getFragmentManager(), "BabyHeaderPicSelectDialog");
				break;
			case R.id.name:
				updateName();
				break;
			case R.id.nickname:
				updateNickname();
				break;
			case R.id.gender:
				updateGender();
				break;
			case R.id.yearofanimal:
				updateYearOfAnimal();
				break;
			case R.id.birthday:
				// The date picker answers under BirthdayRequestCode with a "birthday" extra.
				startActivityForResult(new Intent(BabyInfoEditActivity.this, DatePickerActivity.class),BirthdayRequestCode);
				break;
		}
	}
	
	private void updateYearOfAnimal(){
		Intent intent = new Intent(BabyInfoEditActivity.this,EditYearOfAnimalActivity.class);
		startActivityForResult(intent, AnimalRequestCode);
	}
	
	private void updateGender(){
		Intent intent = new Intent(BabyInfoEditActivity.this,EditGenderActivity.class);
		startActivityForResult(intent, SexRequestCode);
	}
	
	private void updateName(){
		Intent intent = new Intent(BabyInfoEditActivity.this,EditNameActivity.class);
		intent.putExtra("title", "修改宝宝姓名");
		// Name and nickname share EditNameActivity. The current text goes in under "name", the
		// answer comes back under the same key, and only the request code tells the two apart.
		intent.putExtra("name", tv_name.getText());
		startActivityForResult(intent, NameRequestCode);
	}
	
	private void updateNickname(){
		Intent intent = new Intent(BabyInfoEditActivity.this,EditNameActivity.class);
		intent.putExtra("title", "修改宝宝小名");
		intent.putExtra("name", tv_nickname.getText());
		startActivityForResult(intent, NicknameRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each text case keeps the field unchanged when data is null or the extra is missing or
		// empty, which covers a cancelled picker.
		switch (requestCode) {
			case BirthdayRequestCode:
				if(data!=null&&!TextUtils.isEmpty(data.getStringExtra("birthday"))){
					tv_birthday.setText(data.getStringExtra("birthday"));
				}
				break;
			case SexRequestCode:
				if(data!=null&&!TextUtils.isEmpty(data.getStringExtra("sex"))){
					tv_sex.setText(data.getStringExtra("sex"));
				}
				break;
			case AnimalRequestCode:
				if(data!=null&&!TextUtils.isEmpty(data.getStringExtra("animal"))){
					tv_animal.setText(data.getStringExtra("animal"));
				}
				break;
			case PicCameraRequestCode:
				// The captured photo was written to phoneCameraUri, so that URI is what gets
				// cropped. A cancelled capture leaves the file empty and crops nothing.
				if (resultCode == RESULT_OK && phoneCameraUri != null) {
					startPhotoZoom(phoneCameraUri);
				}
				break;
			case CameraListRequestCode:
				if (data != null) {
					// The gallery returns the chosen image as the intent's data URI, which is
					// passed straight to the cropper.
					Uri uri = data.getData();
					if (uri != null) {
						startPhotoZoom(uri);
					}
				}
				break;
			case UploadPicRequestCode:  
                if (data != null) { 
                    Bundle extras = data.getExtras();  
                    if (extras != null) {
                        // Crop results arrive as a bitmap in the "data" extra because
                        // startPhotoZoom sets return-data.
                        Bitmap photo = extras.getParcelable("data"); 
                        if(photo!=null){
                        	// The preview shows the full crop; only the uploaded copy is shrunk.
                        	img_header.setImageBitmap(photo);
                        	ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        	// shrink to at most 128 px wide before encoding
                        	float sWidthScale = 128f / photo.getWidth();
                        	Bitmap icon;
                        	if (sWidthScale < 1.0f)
                        	    icon = Util.resizeBitmap(photo, sWidthScale);
                        	else
                        	    icon = photo;
                        	
                        	// JPEG quality 80. The Base64 text is only sent when the user commits.
                        	icon.compress(Bitmap.CompressFormat.JPEG, 80, bao);
                            byte[] byte_arr = bao.toByteArray();
                            mBabyPicHeader = Base64.encode(byte_arr);
                        }
                    } 
                } 
                break; 
                
			case NameRequestCode:
				if(data!=null){
					String tName = data.getStringExtra("name");
					if(tName!=null&&!tName.isEmpty())
						tv_name.setText(tName);
				}
				break;
			case NicknameRequestCode:
				if(data!=null){
					String tName = data.getStringExtra("name");
					if(tName!=null&&!tName.isEmpty())
						tv_nickname.setText(tName);
				}
				break;
			default:
				break;
		}
	}

	public void startPhotoZoom(Uri uri) {  
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        // crop为true是设置在开启的intent中设置显示的view可以剪裁  
        intent.putExtra("crop", "true");  
  
        // aspectX aspectY 是宽高的比例  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        // outputX,outputY 是剪裁图片的宽高  
        intent.putExtra("outputX", 300);  
        intent.putExtra("outputY", 300);  
        // The crop app is asked to skip face detection, and return-data makes it put the 300×300
        // bitmap into the result's "data" extra, read under UploadPicRequestCode.
        intent.putExtra("noFaceDetection", true);  
        intent.putExtra("return-data", true);
        intent.putExtra("scale", true);
        startActivityForResult(intent, UploadPicRequestCode);  
    }  
    
}
