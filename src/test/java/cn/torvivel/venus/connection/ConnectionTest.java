package cn.torvivel.venus.connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.torvivel.venus.Stand;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.io.SocketClient;
import cn.torvivel.venus.service.SocketClientService;
import venus.stub.ChatSocket;
import venus.stub.Store;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void experiment() {
        Context context = RuntimeEnvironment.getApplication();
        ChatSocket socket = Stand.server().socket();
        Stand.server().setVerbose(true);
        Store.User user = Stand.newUser("阿青", false);
        Stand.signIn(user);
        MainActivity main = Stand.launch(MainActivity.class, new Intent(context, MainActivity.class));
        Intent service = shadowOf(main).getNextStartedService();
        System.out.println("STARTED " + service);
        Robolectric.buildService(SocketClientService.class, service).create().startCommand(0, 0);
        Stand.until("online", () -> socket.isOnline(user.id));
        System.out.println("ONLINE");
        System.out.println("LOGOUT");
        SocketClient.getInstance().logout();
        try { Thread.sleep(5000); } catch (InterruptedException e) { }
        System.out.println("END");
    }
}
