package app.tellebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandTypeTest {

    @Test
    public void serverCommandNameReachesItsResultMessageAndBack() {
        List<Message> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        };
        CommandType command = CommandType.fromString("reg");
        MessageSender.getInstance().sendMessage(RuntimeEnvironment.getApplication(), handler, "", command, 7, 200, Boolean.FALSE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CommandType.TDCP_CMD_REG, command);
        assertEquals(MessageType.ACK_REG, MessageType.fromCode(received.get(0).what));
        assertEquals("reg", CommandType.fromCode(command.getCode()).toString());
        assertEquals(CommandType.UNKNOWN, CommandType.fromString("noSuchCommand"));
    }
}
