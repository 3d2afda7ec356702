/*
 * Lets the user pick several gallery photos in a grid. onCreate reads the cap from preferences
 * (default 6), wires the header button and grid, then starts a background MediaStore query whose
 * result replaces mImageList and refreshes the adapter. Taps toggle an item's isSelected flag and
 * its path in mSelectedList, refusing additions once the cap is reached. The done button appends
 * the selected paths to Bimp.drr, sets the choose_picture preference flag and closes the screen.
 */
package cn.torvivel.venus.image;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;

import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * ChoosePicActivity
 * 从相册多选图片：最多可选 picture_num 张，完成后选中的图片路径加入 Bimp.drr，并设置 choose_picture
 */
public class ChoosePicActivity extends BackActivity {

	private GridView mGridView;
	private ChoosePicAdapter mAdapter;
	/**
	 * Starts empty so the adapter reports zero items until the load task delivers its list.
	 */
	private List<ImageItem> mImageList = new ArrayList<ImageItem>();
	/**
	 * Paths in tap order, kept in step with each item's isSelected flag.
	 */
	private List<String> mSelectedList = new ArrayList<String>();
	private int maxNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_choose_pic_activity);
		setTitle("选择图片");

		maxNum = PreferenceKit.getInt(this, "picture_num", 6);

		mBtnRightText.setVisibility(View.VISIBLE);
		mBtnRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishChoose();
			}
		});
		// Called once before any selection so the button shows 0/max straight away.
		updateCount();

		mGridView = (GridView) findViewById(R.id.choose_pic_grid);
		mAdapter = new ChoosePicAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = mImageList.get(position);
				if (item.isSelected) {
					item.isSelected = false;
					mSelectedList.remove(item.imagePath);
				} else {
					// Example with a cap of 6: the seventh addition shows a toast and returns
					// before the flag, list, count or grid change.
					if (mSelectedList.size() >= maxNum) {
						MyToast.show("最多只能选择" + maxNum + "张图片");
						return;
					}
					item.isSelected = true;
					mSelectedList.add(item.imagePath);
				}
				updateCount();
				mAdapter.notifyDataSetChanged();
			}
		});

		new LoadImagesTask().execute();
	}

	private void updateCount() {
		mBtnRightText.setText("完成(" + mSelectedList.size() + "/" + maxNum + ")");
	}

	/**
	 * 完成选择：调用方在 onResume 里读取 Bimp.drr
	 */
	private void finishChoose() {
		// addAll appends, so paths already in Bimp.drr from earlier picks stay and a path picked
		// again appears twice.
		Bimp.drr.addAll(mSelectedList);
		PreferenceKit.putBoolean(this, "choose_picture", true);
		finish();
	}

	// 读取相册中的图片，最新的在前
	class LoadImagesTask extends AsyncTask<Void, Void, List<ImageItem>> {

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected List<ImageItem> doInBackground(Void... params) {
			List<ImageItem> list = new ArrayList<ImageItem>();
			Cursor cursor = null;
			try {
				// Only the row id and file path are read; sorting by DATE_ADDED descending puts
				// the newest images first.
				String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
				cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
						null, MediaStore.Images.Media.DATE_ADDED + " DESC");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						ImageItem item = new ImageItem();
						item.imageId = cursor.getString(0);
						item.imagePath = cursor.getString(1);
						item.thumbnailPath = item.imagePath;
						// Rows with no file path are dropped.
						if (item.imagePath != null) {
							list.add(item);
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "load images", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ImageItem> result) {
			hideProgress();
			// Swapped on the main thread, after which getCount and getView read the new list.
			mImageList = result;
			mAdapter.notifyDataSetChanged();
			if (mImageList.isEmpty()) {
				MyToast.show("相册中没有图片");
			}
		}
	}

	class ChoosePicAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		ChoosePicAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mImageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled with a holder kept in the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.image_choose_pic_item, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.choose_pic_item_image);
				holder.check = (TextView) convertView.findViewById(R.id.choose_pic_item_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ImageItem item = mImageList.get(position);
			ImageLoader.getInstance().displayImage("file://" + item.thumbnailPath, holder.image);
			// Set on every bind because a recycled row may still show the previous item's check
			// state.
			holder.check.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	private class ViewHolder {
		ImageView image;
		TextView check;
	}
}
