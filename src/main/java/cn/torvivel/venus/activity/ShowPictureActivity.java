/*
 * Shows one or more images in a swipeable ViewPager and reports the user's choice back to the
 * caller. onCreate must run initViews before loadData, because loadData writes into the views that
 * initViews looks up. The intent's mode decides where images come from, how the page counter reads
 * and whether the action button shows. ImagePagerAdapter builds each page and reads the static
 * mode and viewPager fields. A delete or cover action returns path, mode and position through
 * setResult.
 */
package cn.torvivel.venus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.image.ImageTools;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.polites.android.GestureImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ShowPictureActivity
 * 图片查看
 */
public class ShowPictureActivity extends Activity {

	private final String TAG = this.getClass().getSimpleName();

	private TextView tvName;
	private TextView tvCount;
	private static TextView tvDesc;

	private Button mBtnBack;
	private Button mBtnDelete;
	private ProgressBar progressBar;
	/**
	 * Static so the static ImagePagerAdapter's touch listener can switch the pager's touch
	 * interception.
	 */
	private static ViewPager viewPager;

	/**
	 * Set by the adapter to the latest bitmap it shows, whether ImageLoader delivered it or it was
	 * decoded from a file.
	 */
	private static Bitmap mBitmap = null;

	private String path;

	private int position;
	/**
	 * Static and written in loadData, so the adapter can choose its loading path and the delete
	 * handler can choose whether to confirm. It stays 0 when the intent carries no mode.
	 */
	private static int mode = 0;

	private List<String> mImageList = null;
	private ImagePagerAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_picture_activity);
		initViews();
		loadData();
	}

	/**
	 * init views
	 */
	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.sightimage_viewpager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The counter is 1-based: selecting page index 2 of 5 shows "3 / 5".
				if (mImageList != null)
					tvCount.setText(String.valueOf(position + 1) + " / " + mImageList.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		tvName = (TextView) findViewById(R.id.sightimage_name_text);
		tvCount = (TextView) findViewById(R.id.sightimage_count_text);
		tvDesc = (TextView) findViewById(R.id.sightimage_desc_text);

		mBtnBack = (Button) findViewById(R.id.sightimage_back);
		mBtnDelete = (Button) findViewById(R.id.sightimage_delete);

		mBtnBack.setOnClickListener(onClick);
		mBtnDelete.setOnClickListener(onClick);

	}

	/**
	 * Back closes with no result. The action button returns RESULT_OK with the shown path, mode
	 * and position. In mode 4 the same button is labelled as a cover action, so the caller must
	 * tell the two apart by mode.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sightimage_back:
				finish();
				break;
			case R.id.sightimage_delete:
				// Only mode 1 asks for confirmation. Any other mode that shows the button returns
				// at once.
				if (mode == 1) {
					// 删除前先确认
					new AlertDialog.Builder(ShowPictureActivity.this).setTitle("提示").setMessage("是否确定删除?")
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// The caller reads the result under these exact keys:
									// ".picture_path", ".picture_mode" and "picture_position".
									Intent intent = new Intent();
									intent.putExtra(".picture_path", path);
									intent.putExtra(".picture_mode", mode);
									intent.putExtra("picture_position", position);
									setResult(RESULT_OK, intent);

									finish();

								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra(".picture_path", path);
					intent.putExtra(".picture_mode", mode);
					intent.putExtra("picture_position", position);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			}
		}
	};

	/**
	 * Splits a "%%"-joined string into paths, so "a.jpg%%b.jpg" gives [a.jpg, b.jpg] and a string
	 * with no separator gives a one-item list. It returns null when StringKit.isNotEmpty rejects
	 * the input. The split branch returns an Arrays.asList view, which has a fixed size.
	 */
	public List<String> parseStringList(String images) {
		List<String> list = null;
		if (StringKit.isNotEmpty(images)) {
			list = new ArrayList<String>();
			if (images.contains("%%")) {
				String[] imgs = images.split("%%");
				list = Arrays.asList(imgs);
			} else {
				list.add(images);
			}
		}
		return list;
	}

	/**
	 * 加载数据
	 */
	private void loadData() {

		// Mode 0 shows a gallery. Mode 4 uses a single image with the button relabelled. Modes 2
		// and 3 show a single image with no button. Every other value, including 1, shows a single
		// image with the delete button.
		mode = getIntent().getIntExtra(".picture_mode", 0);
		if (mode == 0) {
			// In mode 0 the list comes from the "picture_list" extra; path is never set, so a
			// result would carry a null path.
			mImageList = (List<String>) getIntent().getSerializableExtra("picture_list");
			mAdapter = new ImagePagerAdapter(this, mImageList);
			viewPager.setAdapter(mAdapter);
			if (mImageList != null) {
				tvCount.setText("1 / " + mImageList.size());
			}
			// getInt falls back to 0. setCurrentItem comes after setAdapter so the pager has pages
			// to jump to. A non-zero start fires onPageSelected, which overwrites "1 / n": for
			// example, position 3 of 5 shows "4 / 5".
			position = getIntent().getExtras().getInt("picture_position");
			viewPager.setCurrentItem(position);
			
			progressBar.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
		} else if (mode == 2) {
			// Modes 2 and 3 wrap the single path in a list so the same pager can show it, and the
			// counter stays "1 / 1".
			path = getIntent().getStringExtra(".picture_path");
			
			position = getIntent().getExtras().getInt("picture_position");
			mImageList = new ArrayList<String>();
			mImageList.add(path);
			mAdapter = new ImagePagerAdapter(this, mImageList);
			viewPager.setAdapter(mAdapter);
			tvCount.setText("1 / " + mImageList.size());
			
			progressBar.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
		} else if(mode == 3){
			path = getIntent().getStringExtra(".picture_path");
			
			position = getIntent().getExtras().getInt("picture_position");
			mImageList = new ArrayList<String>();
			mImageList.add(path);
			mAdapter = new ImagePagerAdapter(this, mImageList);
			viewPager.setAdapter(mAdapter);
			tvCount.setText("1 / " + mImageList.size());
			
			progressBar.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
		}else if(mode == 4){
			path = getIntent().getStringExtra(".picture_path");

			position = getIntent().getExtras().getInt("picture_position");
			mImageList = new ArrayList<String>();
			mImageList.add(path);
			mAdapter = new ImagePagerAdapter(this, mImageList);
			viewPager.setAdapter(mAdapter);
			tvCount.setText("1 / " + mImageList.size());
			// Mode 4 hides the counter but keeps its space, because INVISIBLE still takes part in
			// layout.
			tvCount.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.VISIBLE);
			mBtnDelete.setText("设为封面");
		}else {
			// This branch covers mode 1 and any mode value not handled above, and leaves the
			// delete button visible.
			path = getIntent().getStringExtra(".picture_path");
			
			position = getIntent().getExtras().getInt("picture_position");
			mImageList = new ArrayList<String>();
			mImageList.add(path);
			mAdapter = new ImagePagerAdapter(this, mImageList);
			viewPager.setAdapter(mAdapter);
			tvCount.setText("1 / " + mImageList.size());
			
			progressBar.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.VISIBLE);
		}

		
	}

	/**
	 * 图片浏览适配器
	 */
	static class ImagePagerAdapter extends PagerAdapter {

		private Context context;
		private List<String> mImageList = null;

		/**
		 * Keeps the caller's list as given. A null list makes getCount return 0, so the pager
		 * shows no pages.
		 */
		public ImagePagerAdapter(Context context, List<String> list) {
			this.mImageList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return mImageList != null ? mImageList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the inflated view that instantiateItem returns, so
			// identity comparison is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added, which keeps the container in step
			// with the pages the pager holds.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = LayoutInflater.from(context).inflate(R.layout.show_picture_item, null);
			final GestureImageView iv = (GestureImageView) view.findViewById(R.id.show_image);
			// Shares each touch between zooming and paging by telling the pager whether it may
			// intercept. The listener consumes every event, so the GestureImageView sees no touch
			// through its own handlers unless the library handles it elsewhere.
			iv.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float scaledHeight = iv.getScaledHeight();
					float height = iv.getHeight();
					float scaledWidth = iv.getScaledWidth();
					float width = iv.getWidth();
					float scale = iv.getScale();
					float startingScale = iv.getStartingScale();
					// 放大后由图片处理滑动，否则交给ViewPager翻页
					if(scale > startingScale){
						if(scaledWidth <= width && scaledHeight > height){
							viewPager.requestDisallowInterceptTouchEvent(false);
						}else{
							viewPager.requestDisallowInterceptTouchEvent(true);
						}
					}else{
						viewPager.requestDisallowInterceptTouchEvent(false);
					}
					return true;
				}
			});
			final TextView imageItem = (TextView) view.findViewById(R.id.image_item_text);
			imageItem.setVisibility(View.GONE);
		final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar_small);

			// A null entry gets a page with no image, which keeps the page count equal to the list
			// size.
			if (mImageList.get(position) != null) {
				final String imageUrl = mImageList.get(position);
				// Modes 0, 2 and 4 pass the string to ImageLoader as a URI. The small spinner is
				// hidden before the load starts, so the callbacks that hide it again change
				// nothing you can see.
				if (mode == 0 || mode == 2 || mode == 4) {
					pb.setVisibility(View.GONE);
					ImageLoader.getInstance().displayImage(imageUrl, iv, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							mBitmap = loadedImage;
							pb.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							pb.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							pb.setVisibility(View.GONE);
							// A failed load shows the default avatar drawable instead of an empty
							// page.
							iv.setImageResource(R.drawable.default_nor_avatar);
						}
					});
				} else {
					// Every other mode treats the string as a local file path. A missing file
					// leaves the page blank and the spinner in its layout state.
					File file = new File(imageUrl);
					if (file.exists()) {
						// ImageTools.compressBitmap decodes the file using the argument 400.0f,
						// and rotateBitmap then adjusts the result using the file's absolute path.
						Bitmap bitmap = ImageTools.compressBitmap(imageUrl, 400.0f);
						bitmap =ImageTools.rotateBitmap(bitmap, file.getAbsolutePath());
						iv.setImageBitmap(bitmap);
						mBitmap = bitmap;
						pb.setVisibility(View.GONE);
					}

				}

			}
			// The page must be added to the container before it is returned, or the pager would
			// hold a key with nothing on screen.
			container.addView(view);
			return view;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

}
