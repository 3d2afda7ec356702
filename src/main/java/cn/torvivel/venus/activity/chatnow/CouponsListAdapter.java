/*
 * Adapter that renders a list of coupons. It shows one of three value layouts chosen by coupon
 * type (discount, deduction or other), plus name, code, validity dates and an overlay image chosen
 * by status (expired or used). Rows are recycled through a ViewHolder.
 */
package cn.torvivel.venus.activity.chatnow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.CouponsInfo;

import java.util.List;

public class CouponsListAdapter extends BaseAdapter {
	public final static String TAG = CouponsListAdapter.class.getSimpleName();

	private Context mContext;
	/**
	 * Stays null until setCouponsInfoList is called; the caller must then call
	 * notifyDataSetChanged itself, since the setter does not.
	 */
	private List<CouponsInfo> mCouponsInfoList = null;

	public CouponsListAdapter(Context context) {
		super();
		this.mContext = context;
	}

	public void setCouponsInfoList(List<CouponsInfo> couponsInfoList) {
		mCouponsInfoList = couponsInfoList;
	}

	@Override
	public int getCount() {

		// A null list reports zero rows, so getView is never asked for a row before a list is set.
		return mCouponsInfoList != null ? mCouponsInfoList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mCouponsInfoList != null ? mCouponsInfoList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions and change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Child views are looked up once per inflated row and cached in the tag; recycled rows
		// reuse that holder.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.coupons_list_item,
					null);
			vh = new ViewHolder();
			vh.numLayout1 = (RelativeLayout) convertView
					.findViewById(R.id.coupons_num_layout1);
			vh.numLayout2 = (RelativeLayout) convertView
					.findViewById(R.id.coupons_num_layout2);
			vh.numLayout3 = (LinearLayout) convertView
					.findViewById(R.id.coupons_num_layout3);
			vh.coupons_num1 = (TextView) convertView
					.findViewById(R.id.coupons_num_text1);
			vh.coupons_num2 = (TextView) convertView
					.findViewById(R.id.coupons_num_text2);
			vh.coupons_name = (TextView) convertView
					.findViewById(R.id.coupons_name_text);
			vh.coupons_serial = (TextView) convertView
					.findViewById(R.id.coupons_serial_text);
			vh.coupons_time_start = (TextView) convertView
					.findViewById(R.id.coupons_start_time_text);
			vh.coupons_time_end = (TextView) convertView
					.findViewById(R.id.coupons_end_time_text);
			vh.coupons_status_img = (ImageView) convertView
					.findViewById(R.id.coupons_status_img);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// A null element leaves a recycled row showing the previous coupon's data, since none of
		// the views are reset.
		CouponsInfo couponsInfo = mCouponsInfoList.get(position);
		if (couponsInfo != null) {
			// Every branch sets all three layouts explicitly, because a recycled row may still
			// have another type's layout visible.
			if (couponsInfo.getType() == 1) {// 打折
				vh.numLayout1.setVisibility(View.VISIBLE);
				vh.numLayout2.setVisibility(View.GONE);
				vh.numLayout3.setVisibility(View.GONE);
				vh.coupons_num1.setText(couponsInfo.getDiscount());
			} else if (couponsInfo.getType() == 2) {// 抵扣
				vh.numLayout1.setVisibility(View.GONE);
				vh.numLayout2.setVisibility(View.VISIBLE);
				vh.numLayout3.setVisibility(View.GONE);
				vh.coupons_num2.setText(couponsInfo.getQuantity());
			} else {
				vh.numLayout1.setVisibility(View.GONE);
				vh.numLayout2.setVisibility(View.GONE);
				vh.numLayout3.setVisibility(View.VISIBLE);
			}
			vh.coupons_name.setText(couponsInfo.getName());
			vh.coupons_serial.setText("优惠码:" + couponsInfo.getSerialNo());
			vh.coupons_time_start.setText("开始:" + couponsInfo.getStartTime());
			vh.coupons_time_end.setText("截止:" + couponsInfo.getExpireTime());
			// Any status other than 0 or 1 hides the image, so the image shows only for expired or
			// used coupons.
			if (couponsInfo.getStatus() == 0) {// 过期
				vh.coupons_status_img.setVisibility(View.VISIBLE);
				vh.coupons_status_img
						.setImageResource(R.drawable.coupons_out_date);
			} else if (couponsInfo.getStatus() == 1) {// 已使用
				vh.coupons_status_img.setVisibility(View.VISIBLE);
				vh.coupons_status_img
						.setImageResource(R.drawable.coupons_already_use);
			} else {
				vh.coupons_status_img.setVisibility(View.GONE);
			}

		}
		return convertView;
	}

	static class ViewHolder {
		RelativeLayout numLayout1;
		RelativeLayout numLayout2;
		LinearLayout numLayout3;
		TextView coupons_num1;
		TextView coupons_num2;
		TextView coupons_name;
		TextView coupons_serial;
		TextView coupons_time_start;
		TextView coupons_time_end;
		ImageView coupons_status_img;
	}

}
