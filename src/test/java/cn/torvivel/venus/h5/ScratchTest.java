package cn.torvivel.venus.h5;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.torvivel.venus.R;
import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void main() {
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        MainActivity main = Stand.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Stand.until("x", () -> true);
        main.findViewById(R.id.menu_my_settle).performClick();
        System.out.println("NEXT1 " + shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.menu_apply_certificate).performClick();
        System.out.println("NEXT2 " + shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
    }
}
