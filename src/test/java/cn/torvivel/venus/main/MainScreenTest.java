package cn.torvivel.venus.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.view.VenusViewPager;
import venus.stub.Store;

/** M1-M9: the main screen and the account, from sign-in on, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static MainActivity main() {
        return Stand.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static int drawable(View activityOrView, int id) {
        return shadowOf(((ImageView) activityOrView.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenHasTabsSideMenuAndTheGuideOnce() {
        Store.User user = Stand.newUser("林小雨", false);
        Stand.signIn(user);
        MainActivity main = main();
        View root = main.getWindow().getDecorView();

        View guide = main.findViewById(R.id.main_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, guide.getVisibility());

        VenusViewPager pager = (VenusViewPager) main.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.icon_partner_click, drawable(root, R.id.indicator_2_img));
        main.findViewById(R.id.indicator_3).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.icon_discovery_click, drawable(root, R.id.indicator_3_img));
        assertEquals(R.drawable.icon_partner_normal, drawable(root, R.id.indicator_2_img));
        main.findViewById(R.id.indicator_1).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.icon_message_click, drawable(root, R.id.indicator_1_img));

        main.showMenu(null);
        assertEquals("林小雨", ((TextView) main.findViewById(R.id.my_user_name)).getText().toString());
        assertEquals("TA号：" + user.id, ((TextView) main.findViewById(R.id.my_user_num)).getText().toString());

        main.finish();
        MainActivity again = main();
        assertEquals(View.GONE, again.findViewById(R.id.main_guide).getVisibility());
    }
}
