/*
 * Runs an album screen for one avatar, whose id comes from the ".avatar_id" extra. It shows the
 * avatar's photos from the server, lets the user add local photos by camera or by a picker,
 * uploads the pending ones, deletes photos and sets one as the cover. Pending local photos are
 * kept in parallel lists: imagePath holds their file paths and imageState holds an upload flag per
 * path. The grid list mImgList mixes server items and local items. Before the camera starts, the
 * lists and the capture path are written to storage so that onCreate can rebuild them, and
 * onDestroy clears that store. After each change to mImgList the adapter, the "n /6" count and the
 * "picture_num" remaining-capacity preference are refreshed, while network calls run in AsyncTasks
 * that update the UI in onPostExecute.
 */
package cn.torvivel.venus.activity.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ShowPictureActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ImgItem;
import cn.torvivel.venus.domain.ImgItemList;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.image.Bimp;
import cn.torvivel.venus.image.ChoosePicActivity;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class AvatarUploadPictureActivity extends BackActivity {

	private TextView tvCount;
	/**
	 * File paths of local photos not yet uploaded; index i matches index i of imageState, and the
	 * list is emptied after a fully successful upload.
	 */
	private List<String> imagePath;
	/**
	 * Created lazily in uploadPictures; 0 marks a path still to upload, 1 one already uploaded.
	 */
	private List<Integer> imageState;
	private String imageIds;
	private String bigImgUrls;
	
	private GridView mGridView;
	private AlbumGridAdapter mAdapter;
	private List<ImgItem> mImgList;
	/**
	 * Paths uploaded during the current UploadPicTask run, rebuilt on each run.
	 */
	private List<String> completeImagePath;
	/**
	 * Request codes that onActivityResult uses to tell results apart; REQUEST_CODE_COVER belongs
	 * to the picture preview, whose result can ask to set the cover.
	 */
	private int REQUEST_CODE_CAMERA = 101;
	private int REQUEST_CODE_DELETE = 102;
	private int REQUEST_CODE_COVER = 103;
	
	/**
	 * Results of UploadPicTask.doInBackground: 200 when every path uploaded, 300 on an exception
	 * or when there was nothing to upload, 400 when one file upload returned no id.
	 */
	private final int CODE_UPLOAD_SUCCESS = 200;
	private final int CODE_UPLOAD_FAILURE = 300;
	private final int CODE_UPLOAD_IMAGE_FAILURE = 400;
	
	private final int maxNum = 6;
	/**
	 * Passed to every ServiceManager call; SetFigureIcon parses it with Long.parseLong, and the
	 * catch there turns a non-numeric id into a failed result.
	 */
	private String myAvatarId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_upload_picture_activity);
		setTitle("相册");
		
		// Starts with full capacity; the restore below and GetImgListTask lower it as items
		// appear.
		PreferenceKit.putInt(this, "picture_num", maxNum);
		
		Intent intent = getIntent();
		myAvatarId = intent.getStringExtra(".avatar_id");
		
		mImgList = new ArrayList<ImgItem>();
		initViews();
		
		// imageNumber is still at its field value of 0 on a new instance, so imagePath starts as
		// an empty list here.
		if(imageNumber == 0){
			imagePath = new LinkedList<String>();
		}
		
		String imgPathSaved = PreferenceKit.getString(this, "img_path");
		
		// A stored capture path means the camera was launched by an earlier instance whose path
		// field is gone, so the saved lists are read back and the captured file is appended.
		if(StringKit.isNotEmpty(imgPathSaved)){//临时文件不为空
			filename = UUID.randomUUID().toString() + ".jpg";				
			imageNumber = PreferenceKit.getInt(this, "img_number", 0);
			if(imagePath != null){
				imagePath = (List<String>) FileKit.getObject(this, "img_path_list");
				mImgList = (List<ImgItem>) FileKit.getObject(this, "img_img_list");
				// The restore goes ahead only when both saved lists are read back; imageNumber is
				// then recounted from imagePath.
				if(imagePath != null&&mImgList!=null){
					imagePath.add(imgPathSaved);
					imageNumber = imagePath.size();
					ImgItem mItem = new ImgItem();
					mItem.setLocalUrl(imgPathSaved);
					mItem.setName(filename);
					mImgList.add(mItem);
					mAdapter.setList(mImgList);
					mAdapter.notifyDataSetChanged();
					PreferenceKit.putInt(this, "picture_num", maxNum - mImgList.size());
				}
			}
		}
		// The server fetch replaces mImgList, but its onPostExecute keeps local items that are
		// still pending.
		new GetImgListTask().execute(new Void[0]);
	}
	
	/**
	 * Items with a local path are pending files and are dropped from the lists at once, with no
	 * confirmation; items without one are server photos, which need a confirmation dialog and a
	 * DeletePhoto request.
	 */
	AlbumGridAdapter.OnDeleteClickListener onDeleteClick = new AlbumGridAdapter.OnDeleteClickListener() {
		
		@Override
		public void onDeleteClick(final int position, final ImgItem item) {
			String path = item.getLocalUrl();
			final String photoId = item.getId();
			final boolean isFigure = item.isFigure();
			
			if(StringKit.isNotEmpty(path)){//删除未上传的临时文件
				// Grid position and imagePath index differ once server items come first, e.g. grid
				// [s1, s2, localA] with localA at position 2 has imagePath index 0.
				int pathPosition = imagePath.indexOf(path);
				
				imagePath.remove(pathPosition);
				// imageState exists only after an upload attempt and can be shorter than
				// imagePath, hence the bounds check.
				if(imageState != null && pathPosition < imageState.size()){
					imageState.remove(pathPosition);
				}
				imageNumber = imageNumber - 1;
				
				mImgList.remove(position);
				mAdapter.setList(mImgList);
				mAdapter.notifyDataSetChanged();
				tvCount.setText(mImgList.size() + " /" + maxNum + " ");
				PreferenceKit.putInt(AvatarUploadPictureActivity.this, "picture_num", maxNum - mImgList.size());
			}else{
				new AlertDialog.Builder(AvatarUploadPictureActivity.this)
				.setTitle("提示")
				.setMessage("是否删除这张照片?")
				.setPositiveButton("确定",
				  new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog,int which) {
					   // position and isFigure are captured at click time; DeletePhoto uses them
					   // once the request finishes.
					   new DeletePhoto(photoId, position, isFigure).execute(new Void[0]);
				   }
				  })
				.setNegativeButton("取消",
				  new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog,int which) {
				    dialog.cancel();
				   }
				  }).show();
			}
		}
	};
	
	private void initViews(){
		mGridView = (GridView) findViewById(R.id.album_pic_gridview);
		tvCount = (TextView) findViewById(R.id.album_pic_count_text);
		mAdapter = new AlbumGridAdapter(this);
		mAdapter.setOnDeleteClickListener(onDeleteClick);
		mGridView.setAdapter(mAdapter);
		mBtnImg1.setVisibility(View.GONE);//设置左边按钮不可见
		mBtnRightText.setVisibility(View.VISIBLE);
		mBtnRightText.setText("上传");
		mBtnRightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uploading needs at least one pending path; otherwise only a toast is shown.
				if(imagePath != null && imagePath.size() > 0){
					uploadPictures();
				}else{
					MyToast.show("当前没有需要上传的新照片");
				}
			}
		});
		
		mAdapter.setList(mImgList);
		mAdapter.notifyDataSetChanged();
		tvCount.setText(mImgList.size() + " /" + maxNum + " ");
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position equal to mImgList.size() is treated as the add cell after the last
				// photo.
				if (position == mImgList.size()){//add picture
					new AlertDialog.Builder(AvatarUploadPictureActivity.this)
					.setTitle("上传图片")
					.setItems(R.array.dialog_upload_pic_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										selectPictureFromCamera();
										break;
									case 1:
										selectPictureFromLocal();
										break;
									default:
										break;
									}
								}
							}).setNegativeButton("取消", null).show();
				} else {//show picture
					// Utils.isFastDoubleClick guards against opening the preview twice from a
					// quick double tap.
					if(!Utils.isFastDoubleClick()){//防抖动
						ImgItem item = (ImgItem)parent.getItemAtPosition(position);
						
						if(item!=null){
							Intent intent = new Intent(AvatarUploadPictureActivity.this, ShowPictureActivity.class);
							// Server photos are passed by URL with mode 4 and local ones by path
							// with mode 3; onActivityResult acts on REQUEST_CODE_COVER only when
							// the returned mode is 4.
							if(StringKit.isEmpty(item.getLocalUrl())){//online image
								intent.putExtra(".picture_path", item.getUrl());
								intent.putExtra(".picture_mode", 4);
							} else{//local image
								intent.putExtra(".picture_path", item.getLocalUrl());
								intent.putExtra(".picture_mode", 3);
							}
							intent.putExtra("picture_position", position);
							startActivityForResult(intent, REQUEST_CODE_COVER);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Target file of the current camera capture, read back in onActivityResult.
	 */
	private String path = "";
	/**
	 * Number of pending paths; UploadPicTask uses it as the loop bound for both imagePath and
	 * imageState.
	 */
	private int imageNumber = 0;
	
	private void selectPictureFromCamera(){
		String folderPath = Environment.getExternalStorageDirectory() + "/.HHLC/myimage/";
		
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(folderPath);
			if (!file.exists())
				file.mkdirs();
			filename = UUID.randomUUID().toString() + ".jpg";
			File tempfile = new File(folderPath + filename);
			path = tempfile.getPath();
			
			// State is written before the camera starts so onCreate can restore it when a
			// non-empty "img_path" is found.
			PreferenceKit.putString(this, "img_path", folderPath + filename);
			
			FileKit.save(this, imagePath, "img_path_list");
			FileKit.save(this, mImgList, "img_img_list");
			
			PreferenceKit.putInt(this, "img_number", imageNumber);
			
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tempfile));
			
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (Exception e) {
			Logger.e(BackActivity.TAG, e.getMessage(), e);
		}
	}

	private void selectPictureFromLocal(){
		// Started with startActivity, so nothing comes back through onActivityResult; onResume
		// reads Bimp.drr instead when "choose_picture" is true.
		Intent intent = new Intent(this, ChoosePicActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The chosen paths are taken only once: Bimp.drr is cleared and the flag reset, so a later
		// resume adds no duplicates.
		boolean chooseImgState = PreferenceKit.getBoolean(this, "choose_picture", false);
		
		if(chooseImgState){//选择图片完成
			for (int i = 0; i < Bimp.drr.size(); i++) {
				try {
					String path = Bimp.drr.get(i);
					imagePath.add(path);
					ImgItem mItem = new ImgItem();
					mItem.setLocalUrl(path);
					mImgList.add(mItem);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			imageNumber = imagePath.size();
			mAdapter.setList(mImgList);
			mAdapter.notifyDataSetChanged();
			tvCount.setText(mImgList.size() + " /" + maxNum + " ");
			PreferenceKit.putInt(this, "picture_num", maxNum - mImgList.size());
			Bimp.drr.clear();
			PreferenceKit.putBoolean(this, "choose_picture", false);
		}
	}
	
	private String filename = "";
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(BackActivity.TAG, requestCode + "--------------onActivityResult--------------"+ resultCode);
		// -1 is Activity.RESULT_OK; cancelled or failed results are ignored.
		if (resultCode == -1){// 操作成功
			// this.path was set in selectPictureFromCamera just before the camera was launched.
			if (requestCode == REQUEST_CODE_CAMERA && StringKit.isNotEmpty(this.path)) {
				
				imagePath.add(this.path);
				imageNumber = imagePath.size();
				ImgItem mItem = new ImgItem();
				mItem.setLocalUrl(this.path);
				mItem.setName(filename);
				mImgList.add(mItem);
				mAdapter.setList(mImgList);
				mAdapter.notifyDataSetChanged();
				tvCount.setText(mImgList.size() + " /" + maxNum + " ");
				PreferenceKit.putInt(this, "picture_num", maxNum - mImgList.size());
			} else if(requestCode == REQUEST_CODE_DELETE){
				// Mode 1 marks a local file whose path also leaves imagePath; with other modes
				// only the grid item at mPosition is removed.
				int mode = data.getIntExtra(".picture_mode", 1);
				int mPosition = data.getIntExtra("picture_position", 0);
				if(mode == 1){
					String path = data.getStringExtra(".picture_path");
					int position = imagePath.indexOf(path);
					imagePath.remove(position);
					imageNumber = imageNumber - 1;
				}
				mImgList.remove(mPosition);
				mAdapter.setList(mImgList);
				mAdapter.notifyDataSetChanged();
				tvCount.setText(mImgList.size() + " /" + maxNum + " ");
				PreferenceKit.putInt(this, "picture_num", maxNum - mImgList.size());
			} else if(requestCode == REQUEST_CODE_COVER){
				int mode = data.getIntExtra(".picture_mode", 1);
				int mPosition = data.getIntExtra("picture_position", 0);
				if(mode == 4){//设置为封面
					new SetFigureIcon(mPosition).execute(new Void[0]);
				}
			}
        }
	}
	
	@Override
	protected void onDestroy() {
		// Clearing "img_path" stops a later onCreate from restoring stale camera state.
		PreferenceKit.putString(this, "img_path", null);
		PreferenceKit.putInt(this, "img_number", 0);
		FileKit.remove(this, "img_path_list");
		FileKit.remove(this, "img_name_list");
		FileKit.remove(this, "img_img_list");
		super.onDestroy();
	}

	/**
	 * Pads imageState with 0 up to imageNumber; entries left at 1 by a failed run are skipped,
	 * e.g. 3 paths with a failure at index 1 leave [1,0,0], and a retry starts at index 1.
	 */
	private void uploadPictures(){
		if(imageState == null){
			imageState = new LinkedList<Integer>();
		}
		while(imageState.size() < imageNumber){
			imageState.add(0);
		}
		// Any running upload task is cancelled before a new one starts.
		if(sendMsgTask!=null){
			sendMsgTask.cancel(true);
		}
		sendMsgTask = new UploadPicTask();
		
		sendMsgTask.execute(new Void[0]);
	}
	
	UploadPicTask sendMsgTask;
	
	class UploadPicTask extends AsyncTask<Void, Void, Integer>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressDialogText(R.string.dialog_please_wait);
			showProgressDialog();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int result = CODE_UPLOAD_FAILURE;
			String imageIdAll = "";
			try {
				if(imageNumber!=0){
					completeImagePath = new ArrayList<String>();
					boolean uploadSuccess = false;
					// Uploads in order and returns 400 at the first file without an id; each new
					// id is copied onto the grid items whose local path matches.
					for (int i = 0; i < imageNumber; i++) {
						if(imageState.get(i)==0){
							uploadSuccess = false;
							String imageId = ServiceManager.uploadAlbumImageFile(AvatarUploadPictureActivity.this, imagePath.get(i), myAvatarId);
							if(StringKit.isNotEmpty(imageId)){
								uploadSuccess = true;
							}
							if(uploadSuccess){
								completeImagePath.add(imagePath.get(i));
								imageState.set(i, 1);
								
								for(int j=0; j<mImgList.size(); j++){
									if(imagePath.get(i).equals(mImgList.get(j).getLocalUrl())){
										mImgList.get(j).setId(imageId);
									}
								}
							}else{
								return CODE_UPLOAD_IMAGE_FAILURE;
							}
						}
					}
					// Joins the ids as ["a","b"]; substring drops the trailing comma, and an empty
					// mImgList would make it throw, which the catch turns into
					// CODE_UPLOAD_FAILURE.
					if(mImgList!=null){
						for(int i=0; i<mImgList.size(); i++){
							String id = mImgList.get(i).getId();
							imageIdAll = imageIdAll + "\"" + id + "\",";
						}
						imageIdAll = "[" + imageIdAll.substring(0,imageIdAll.length()-1) + "]";
					}
					if(imageState.contains(0)){
						result = CODE_UPLOAD_IMAGE_FAILURE;
					}else{
						result = CODE_UPLOAD_SUCCESS;
					}
				}
			} catch (Exception e) {
				Logger.e(BackActivity.TAG, e.toString());
				result = CODE_UPLOAD_FAILURE;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// On success the pending state is reset and the list reloaded from the server; on
			// failure it is kept, so a retry resumes from the flags.
			if(result == CODE_UPLOAD_SUCCESS){
				setResult(RESULT_OK);
				MyToast.show("上传成功");
				imageNumber = 0;
				imagePath.clear();
				imageState.clear();
				completeImagePath.clear();
				new GetImgListTask().execute(new Void[0]);
			} else {
				MyToast.show("上传失败");
			}
		}
	}
	
	/**
	 * Rebuilds mImgList as the server items followed by local items that have no id yet and whose
	 * path is still pending.
	 */
	class GetImgListTask extends AsyncTask<Void, Void, ImgItemList>{

		@Override
		protected ImgItemList doInBackground(Void... params) {
			ImgItemList data = null;
			try {
				data = ServiceManager.getImgItemList(AvatarUploadPictureActivity.this, myAvatarId);
			} catch (Exception e) {
				Logger.e(BackActivity.TAG, e.getMessage(), e);
			}
			return data;
		}
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(ImgItemList result) {
			hideProgress();
			if (result!=null&&result.isSuccess()) {			
				// Copied so that appending local items leaves the result object's list unchanged.
				List<ImgItem> serverList = new ArrayList<ImgItem>(result.getImgItemList());
				if(mImgList != null && imagePath != null){
					for(ImgItem item : mImgList){
						if(StringKit.isNotEmpty(item.getLocalUrl()) && StringKit.isEmpty(item.getId())
								&& imagePath.contains(item.getLocalUrl())){
							serverList.add(item);
						}
					}
				}
				mImgList = serverList;
				PreferenceKit.putInt(AvatarUploadPictureActivity.this, "picture_num", maxNum - mImgList.size());
				mAdapter.setList(mImgList);
				mAdapter.notifyDataSetChanged();
				tvCount.setText(mImgList.size() + " /" + maxNum + " ");
			}
		}
	}
	
	/**
	 * Deletes one server photo by id, then removes it from the grid, or reloads the whole list
	 * when it was the cover.
	 */
	class DeletePhoto extends AsyncTask<Void, Void, ServiceCallback>{

		private String photoId;
		private int position;
		private boolean isFigure;
		
		public DeletePhoto(String photoId, int position, boolean isFigure){
			this.photoId = photoId;
			this.position = position;
			this.isFigure = isFigure;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback data = null;
			
			try {
				data = ServiceManager.deleteAlbumImage(AvatarUploadPictureActivity.this, myAvatarId, photoId);
			} catch (Exception e) {
				Logger.e("",e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if(result != null && result.isSuccess()){
				MyToast.show("删除成功");
				setResult(RESULT_OK);
				// Removing the cover triggers a full reload instead of a local removal at
				// position.
				if(isFigure){
					//delete img which is cover
					new GetImgListTask().execute(new Void[0]);
				} else{
					mImgList.remove(position);
					mAdapter.setList(mImgList);
					mAdapter.notifyDataSetChanged();
					tvCount.setText(mImgList.size() + " /" + maxNum + " ");
					PreferenceKit.putInt(AvatarUploadPictureActivity.this, "picture_num", maxNum - mImgList.size());
				}
			} else{
				MyToast.show("删除失败");
			}
		}
	}
	
	/**
	 * Sets the cover by sending the "figure" field with the photo id at the given grid position.
	 */
	class SetFigureIcon extends AsyncTask<Void, Void, ServiceCallback>{
		
		private int position;
		
		public SetFigureIcon(int position){
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback data = null;
			try {
				// A bad position or a non-numeric avatar id throws here; the catch leaves data
				// null, which shows "设置失败".
				String photoId = mImgList.get(position).getId();
				data = ServiceManager.editMyAvatarUserNew(AvatarUploadPictureActivity.this, Long.parseLong(myAvatarId),
						"figure",  photoId);
			} catch (Exception e) {
				Logger.e(BackActivity.TAG, e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if(result != null && result.isSuccess()){
				MyToast.show("设置成功");
				setResult(RESULT_OK);
				// All flags are cleared first so that only the chosen item is marked as cover.
				for(int i=0; i<mImgList.size(); i++){
					mImgList.get(i).setIsFigure(false);
				}
				mImgList.get(position).setIsFigure(true);
				
				mAdapter.setList(mImgList);
				mAdapter.notifyDataSetChanged();
			} else{
				MyToast.show("设置失败");
			}
		}
		
	}

}
