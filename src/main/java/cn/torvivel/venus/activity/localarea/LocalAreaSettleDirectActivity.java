/*
 * Shows the icon and name of the local area passed in the intent and lets the user join it with
 * one button. The button starts UserSettleDirectTask, which sends the area id on a background
 * thread. On success the activity closes with RESULT_OK; otherwise it shows the server's message,
 * or a network-error message when no reply was obtained.
 */
package cn.torvivel.venus.activity.localarea;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.ServiceCallback;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LocalAreaSettleDirectActivity extends BackActivity{

    public static final String TAG = "LocalAreaSettleDirectActivity";

    /**
     * Area read from the intent; its id is what the join request sends.
     */
    private LocalArea mLocalArea;
    // ===========================================================
    // Fields
    // ===========================================================

    private ImageView localIcon;
    private TextView localName;
    private Button ruzhuBtn;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_area_settle_direct_activity);
        setTitle("直接入驻");
        this.mLocalArea = (LocalArea) getIntent().getSerializableExtra(".local_area_info");
        localIcon = (ImageView) findViewById(R.id.local_area_settle_icon);
        localName = (TextView) findViewById(R.id.local_area_settle_name);
        ruzhuBtn = (Button) findViewById(R.id.settle_direct_btn);

        // Without an area extra the icon and name keep their layout defaults; an area with an
        // empty icon URL gets the default drawable.
        if(mLocalArea != null){
        	if(StringKit.isNotEmpty(mLocalArea.getIcon())){
        		ImageLoader.getInstance().displayImage(mLocalArea.getIcon(), localIcon);
        	}else{
        		localIcon.setImageResource(R.drawable.image_loader_default);
        	}
        	localName.setText(mLocalArea.getName());
        }

        ruzhuBtn.setOnClickListener(onClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ===========================================================
    // onClick
    // ===========================================================

    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settle_direct_btn:
                    // A new task is made for each tap, since an AsyncTask instance can be executed
                    // only once.
                    new UserSettleDirectTask().execute();
                    break;
            }
        }
    };


    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    class UserSettleDirectTask extends AsyncTask<Void, Void, ServiceCallback> {

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            // Any exception leaves info null, which onPostExecute reports as a network error
            // whatever the exception was.
            ServiceCallback info = null;
            try {
                info = ServiceManagerLocalArea.localAreaSettleDirect(LocalAreaSettleDirectActivity.this, mLocalArea.getId());
            } catch (Exception e) {
            }
            return info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // Success closes the screen with RESULT_OK; a reply that is not a success shows the
            // server's own message.
            if (result != null && result.isSuccess()) {
            	MyToast.show("入驻成功，您可以创建该专区相关的化身了");
                setResult(RESULT_OK);
                finish();
            } else if(result != null) {
                MyToast.show(result.getMessage());
            }else{
            	MyToast.show("网络错误");
            }
        }
    }

}
