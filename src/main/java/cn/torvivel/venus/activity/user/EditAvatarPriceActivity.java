/*
 * Lets the user set the price of one avatar, either with a seek bar or with a number typed into a
 * dialog. onCreate reads the avatar id and starting price from the intent. A background task then
 * fetches the allowed maximum, which becomes the seek bar's max and the max label. The seek bar
 * listener and the dialog both write currentPrice, and the save button starts a second task that
 * sends currentPrice for avatarId. On a successful save the screen returns RESULT_OK and finishes.
 */
package cn.torvivel.venus.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.StringServiceCallback;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

public class EditAvatarPriceActivity extends BackActivity {
	public static final String TAG = "EditAvatarPriceActivity";

	private TextView mTextPrice;
	private TextView mTextMaxPrice;
	private SeekBar mPriceSeek;
	private Button mBtnSave;
	private RelativeLayout mTextPriceLayout;
	/** 当前价格*/
	private int currentPrice = 20;
	/** 设定最大价格*/
	private int macPrice = 0;
	/**
	 * Read from the intent extra in onCreate; a missing extra gives 0.
	 */
	private Long avatarId;
	/**
	 * Makes onProgressChanged ignore its first call, which only clears this flag; every later call
	 * copies progress into the label and currentPrice.
	 */
	private boolean firstEnter = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_avatar_price_activity);
		setTitle(R.string.title_edit_avatar_price);
		avatarId = getIntent().getLongExtra(".edit_avatar_id", 0);
		// Replaces the field's initial 20; when the extra is missing the price starts at 0.
		currentPrice = getIntent().getIntExtra(".edit_avatar_price", 0);
		
		initViews();
		// Started after initViews because its onPostExecute sets the seek bar's max and progress.
		new GetMyAvatarPriceRangeTask().execute();
	}
	
	private void initViews() {
		mTextPriceLayout = (RelativeLayout) findViewById(R.id.avatar_price_layout);
		mTextPrice = (TextView) findViewById(R.id.avatar_price_text);
		mTextMaxPrice = (TextView) findViewById(R.id.avatar_price_max);
		mPriceSeek = (SeekBar) findViewById(R.id.price_seek_bar);
		mPriceSeek.setOnSeekBarChangeListener(seekBarListener);
		mBtnSave = (Button) findViewById(R.id.save_price_btn);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChangePriceTask().execute();
			}
		});
		mTextPriceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPriceNumDialog();
			}
		});
		// Shows the price from the intent before the allowed range has loaded.
		mTextPrice.setText(String.valueOf(currentPrice));
	}
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        	// After the first call, the label and currentPrice follow every progress change,
        	// whether it comes from a drag or from setProgress in the dialog or the range task.
        	if(!firstEnter) {
        		mTextPrice.setText( String.valueOf(progress));
        		currentPrice = progress;
        	}else {
        		firstEnter = false;
        	}
        }

    };
    
    private void showPriceNumDialog() {
		View view = View.inflate(this, R.layout.price_num_dialog, null);
		final EditText priceCount = (EditText) view.findViewById(R.id.price_num_count);
		AlertDialog.Builder builder  =new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.setView(view).
			setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					String price = priceCount.getText().toString();
					// Empty input does nothing. A value above macPrice is rejected with a toast;
					// otherwise the seek bar moves, and the label updates through
					// onProgressChanged. Before the range loads macPrice is 0, so any positive
					// entry is refused. For example, with a limit of 50, entering 60 shows the
					// toast, while entering 30 moves the bar to 30.
					if(StringKit.isNotEmpty(price)){
						int priceInt = Integer.parseInt(price);
						if(priceInt>macPrice){
							MyToast.show("不在允许的定价区间内，请重新设置");
						}else{
							mPriceSeek.setProgress(priceInt);
			        		currentPrice = priceInt;
						}
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
				}
			}).show();
		// When the field gains focus, the dialog's window is set to keep the soft keyboard shown.
		priceCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}
    /*
     * 获取当前用户形象改价信息
     */
	class GetMyAvatarPriceRangeTask extends AsyncTask<Void,Void,StringServiceCallback> {
		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			// Stays null if the service call throws; onPostExecute treats null as a network
			// failure.
			StringServiceCallback callback = null;
			try {
				callback = ServiceManager.getMyAvatarPriceRange(EditAvatarPriceActivity.this,avatarId);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return callback;
		}

		@Override
		protected void onPreExecute() {
			showProgress();

		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			hideProgress();
			if (result != null) {
				if (result.isSuccess()) {
					// A limit of 0 leaves the seek bar and max label as they were. Otherwise
					// setMax runs before setProgress, so the current price is not clamped to the
					// old max. For example, a limit of 100 with a current price of 30 gives a bar
					// at 30 of 100 and the label "100TA币/30分钟".
					macPrice = result.getLimitPrice();
					if( macPrice!= 0){
						mPriceSeek.setMax(macPrice);
						String macPriceText = String.valueOf(macPrice)+"TA币/30分钟";
						mTextMaxPrice.setText(macPriceText);
						mPriceSeek.setProgress(currentPrice);
					}
				} else {
					result.getMessage();
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}
	
	class ChangePriceTask extends AsyncTask<Void,Void,ServiceCallback> {
		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback = null;
			try {
				// Reads currentPrice when the task runs on the background thread, so the value
				// sent is the one held at that moment.
				callback = ServiceManager.updateMyAvatarPrice(EditAvatarPriceActivity.this,avatarId,currentPrice);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return callback;
		}

		@Override
		protected void onPreExecute() {
			// Unlike the range task, saving uses the modal progress dialog with the please-wait
			// text.
			setProgressDialogText(R.string.dialog_please_wait);
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			hideProgressDialog();
			if (result != null) {
				if (result.isSuccess()) {
					MyToast.show(R.string.msg_save_succeed);
					setResult(RESULT_OK);
					finish();
				} else {
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}
}
