/*
 * Shows monthly income and expenditure totals and a list of balance entries for a chosen month,
 * fetched by GetBalanceListTask. A query runs at start and again each time onDateSet accepts a
 * month from the MonthPickerDialog. The chosen year and month are kept in nowYear and nowMonth;
 * the task sends them to ServiceManager.getBalanceList, and the date click handler uses them to
 * reopen the dialog on that month. Tapping a row opens MoneyBalanceDetailActivity with the
 * selected BalanceInfo.
 */
package cn.torvivel.venus.activity.user;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.BalanceInfo;
import cn.torvivel.venus.domain.BalanceList;
import cn.torvivel.venus.view.MonthPickerDialog;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;

import java.util.Calendar;
import java.util.List;

public class MoneyBalanceActivity extends BackActivity {
	private final String TAG = getClass().getSimpleName();
	
	private TextView mMonthShouru, mMonthZhichu;
	private TextView mTvLetterDialog;
	private ListView mLvBalance;
	private MonthPickerDialog dateDialog;
	private MoneyBalanceAdapter adapter;
	private List<BalanceInfo> balanceList;
	private TextView balanceYear,balanceMonth;
	// use for selected different year and month
	private String nowYear = "";
	/**
	 * Together with nowYear, holds the last picked month; both keep their initial values until the
	 * first pick, and the start-up query sends those values.
	 */
	private String nowMonth = "";
	private LinearLayout mChooseDateLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.money_balance_activity);
		this.setTitle(R.string.title_money_balance);
		
		initView();
		
		new GetBalanceListTask().execute();
	}
	
	private void initView() {
		mChooseDateLayout = (LinearLayout) findViewById(R.id.balance_time_choose);
		balanceYear=(TextView)findViewById(R.id.balance_time_year);
		balanceMonth=(TextView)findViewById(R.id.balance_time_month);
		mMonthShouru = (TextView) findViewById(R.id.balance_shouru_all);
		mMonthZhichu = (TextView) findViewById(R.id.balance_zhichu_all);
		
		mLvBalance = (ListView) findViewById(R.id.balance_list);
		adapter = new MoneyBalanceAdapter(this);
		mLvBalance.setAdapter(adapter);
		mLvBalance.setOnItemClickListener(onItemClick);
		// choose date
		Calendar now = Calendar.getInstance();
		// The dialog starts on today's month; Calendar months are zero-based and the label adds 1,
		// so index 2 is shown as "03".
		dateDialog = new MonthPickerDialog(this, onDateSet, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		balanceYear.setText(String.valueOf(now.get(Calendar.YEAR))+ "年");
		balanceMonth.setText(changedate(String.valueOf((now.get(Calendar.MONTH) + 1))));
		mChooseDateLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dateDialog.show();
				// After a pick, the dialog is moved to the chosen month, turning the stored
				// 1-based month back into Calendar's 0-based index (for example "3" becomes 2),
				// with the day fixed at 1.
				if(StringKit.isNotEmpty(nowYear)&&StringKit.isNotEmpty(nowMonth)){
					dateDialog.updateDate(Integer.parseInt(nowYear),Integer.parseInt(nowMonth)-1,Integer.parseInt("01"));
				}
			}
		});
	}
	
	// pads a single-digit value with a leading zero
	public String changedate(String date){
		// For example, "3" becomes "03", while "12" and null come back unchanged.
		if(date!=null && date.length()==1){
			date="0"+date;
		}
		return date;
	}

	DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			try {
				nowYear = Integer.toString(year);
				// The month is stored 1-based and unpadded, so monthOfYear 2 is kept as "3"; only
				// the label is padded.
				nowMonth = Integer.toString(monthOfYear + 1);
				balanceYear.setText(nowYear + "年");
				balanceMonth.setText(changedate(nowMonth));
				// Each pick starts a new task and does not cancel one that is still running.
				new GetBalanceListTask().execute();
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}
	};
	
	
	class GetBalanceListTask extends AsyncTask<Void, Void, BalanceList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
		
		@Override
		protected BalanceList doInBackground(Void... params) {
			BalanceList mList = null;
			try {
				mList = ServiceManager.getBalanceList(MoneyBalanceActivity.this, nowYear, nowMonth);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}
		
		@Override
		protected void onPostExecute(BalanceList result) {
			super.onPostExecute(result);
			hideProgress();
			
			// A null result, which is what doInBackground returns when the request throws, leaves
			// the previous totals and list on screen.
			if (result != null) {
				mMonthShouru.setText(result.getRevenue());
				mMonthZhichu.setText(result.getExpenditure());
				balanceList = result.getBalanceInfoList();
				
				adapter.setList(balanceList);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// The clicked entry comes from the adapter through the ListView and is passed
				// whole as an extra.
				BalanceInfo item = (BalanceInfo)parent.getItemAtPosition(position);
				if (item != null) {
					Intent intent = new Intent(MoneyBalanceActivity.this, MoneyBalanceDetailActivity.class);
					intent.putExtra(".balance_info", item);
					startActivity(intent);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}
	};
	
}
