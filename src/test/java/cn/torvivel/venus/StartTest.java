package cn.torvivel.venus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.torvivel.venus.activity.SplashActivity;
import cn.torvivel.venus.activity.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheWelcomePages() {
        Stand.server();
        Stand.launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Intent[] next = new Intent[1];
        Stand.until("the splash to move on", () -> (next[0] = Stand.nextStarted()) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
