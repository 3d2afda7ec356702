/*
 * Lets the user write a post with a title, body and up to nine pictures and submit it under two
 * category values taken from the intent. Pictures are picked from the gallery, resolved to file
 * paths in onActivityResult, kept in picPaths and redrawn as thumbnails that remove themselves
 * when tapped. The bar's right-hand button validates the text and starts PostTask, which uploads
 * each picture in order, collects the returned ids and then sends the post with them. The task
 * reports on the UI thread and closes the screen with RESULT_OK on success.
 */
package cn.torvivel.venus.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.ServiceManagerPost;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.image.ImageTools;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 发表文章：标题、内容、图片
 */
public class EmotionPostActivity extends BackActivity {
	public static final String TAG = "EmotionPostActivity";

	/**
	 * Request code matched in onActivityResult to recognise the gallery pick.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	/**
	 * Checked before the picker opens, so the add button cannot take picPaths past nine.
	 */
	private static final int MAX_PICTURES = 9;

	/**
	 * Read from the .emotion_cat1 and .emotion_cat2 extras and passed unchanged to uploadPost;
	 * either is null if the caller did not set it.
	 */
	private String majorCategory;
	private String minorCategory;

	private EditText mTitleEdit;
	private EditText mContentEdit;
	private LinearLayout mPicLayout;
	private TextView mAddPicBtn;

	/**
	 * File paths in pick order, which is also the thumbnail and upload order. Picking the same
	 * image twice stores it twice.
	 */
	private List<String> picPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emotion_post_activity);
		setTitle("发表");

		majorCategory = getIntent().getStringExtra(".emotion_cat1");
		minorCategory = getIntent().getStringExtra(".emotion_cat2");

		mTitleEdit = (EditText) findViewById(R.id.post_title_edit);
		mContentEdit = (EditText) findViewById(R.id.post_content_edit);
		mPicLayout = (LinearLayout) findViewById(R.id.post_pic_layout);
		mAddPicBtn = (TextView) findViewById(R.id.post_add_pic);

		mAddPicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nine paths already picked, the tenth tap only shows a toast.
				if (picPaths.size() >= MAX_PICTURES) {
					MyToast.show("最多添加" + MAX_PICTURES + "张图片");
					return;
				}
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
			}
		});

		// mBtnRightText exists here because BackActivity.setContentView ran above.
		mBtnRightText.setVisibility(View.VISIBLE);
		mBtnRightText.setText("发布");
		mBtnRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = mTitleEdit.getText().toString().trim();
				String content = mContentEdit.getText().toString().trim();
				// Text is trimmed, so whitespace-only input counts as empty; the title is checked
				// first, so with both empty only the title message shows.
				if (StringKit.isEmpty(title)) {
					MyToast.show(getString(R.string.F000001E, "标题"));
				} else if (StringKit.isEmpty(content)) {
					MyToast.show(getString(R.string.F000001E, "内容"));
				} else {
					// onPreExecute disables this button, blocking a second submit while a task
					// runs.
					new PostTask(title, content).execute();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns a non-OK code or no data and is ignored.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			String path = getPath(data.getData());
			if (StringKit.isEmpty(path)) {
				MyToast.show("无法读取所选图片");
				return;
			}
			picPaths.add(path);
			showPictures();
		}
	}

	private String getPath(Uri uri) {
		// file uris already carry the path; content uris are resolved through MediaStore's DATA
		// column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			// Only the first row is read; a failed query or no row leaves path null, and the
			// caller then shows an error toast.
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 显示已选图片，点击图片移除
	 */
	private void showPictures() {
		// Rebuilt from scratch on every change, so each thumbnail's listener holds the current
		// path.
		mPicLayout.removeAllViews();
		// Thumbnails are 70 dp squares spaced 5 dp apart, converted to pixels for this screen's
		// density.
		int size = Utils.dip2px(this, 70);
		int margin = Utils.dip2px(this, 5);
		for (int i = 0; i < picPaths.size(); i++) {
			final String path = picPaths.get(i);
			ImageView picView = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(0, 0, margin, 0);
			picView.setLayoutParams(lp);
			picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A null bitmap from compressBitmap shows the load-failure icon instead.
			Bitmap bitmap = ImageTools.compressBitmap(path, 200);
			if (bitmap != null) {
				picView.setImageBitmap(bitmap);
			} else {
				picView.setImageResource(R.drawable.icon_img_load_fail);
			}
			picView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// remove(Object) drops the first equal path, so with duplicates one copy goes
					// per tap.
					picPaths.remove(path);
					showPictures();
				}
			});
			mPicLayout.addView(picView);
		}
	}

	/**
	 * 上传图片，再发表文章
	 */
	class PostTask extends AsyncTask<Void, Void, ServiceCallback> {
		private String title;
		private String content;
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		private boolean picFailed = false;

		public PostTask(String title, String content) {
			this.title = title;
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			mBtnRightText.setEnabled(false);
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback result = null;
			try {
				List<String> imageIds = new ArrayList<String>();
				// Uploads run one at a time in pick order, so imageIds lines up with picPaths.
				for (String path : picPaths) {
					String id = ServiceManagerPost.uploadEmotionImageFile(EmotionPostActivity.this, path);
					// The first failed upload ends the task: later pictures are not sent and
					// uploadPost is not called.
					if (StringKit.isEmpty(id)) {
						picFailed = true;
						return null;
					}
					imageIds.add(id);
				}
				// With no pictures imageIds is empty and the post carries only text.
				result = ServiceManagerPost.uploadPost(EmotionPostActivity.this, majorCategory, minorCategory,
						content, title, imageIds);
			} catch (Exception e) {
				// An exception leaves result null, which onPostExecute reports as a network
				// failure.
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			hideProgressDialog();
			mBtnRightText.setEnabled(true);
			// Checked first because result is also null when a picture failed.
			if (picFailed) {
				MyToast.show(R.string.msg_pic_upload_fail);
			} else if (result != null && result.isSuccess()) {
				MyToast.show("发表成功");
				// RESULT_OK tells the calling screen that a post was published.
				setResult(RESULT_OK);
				finish();
			} else if (result != null && StringKit.isNotEmpty(result.getMessage())) {
				MyToast.show(result.getMessage());
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}
}
