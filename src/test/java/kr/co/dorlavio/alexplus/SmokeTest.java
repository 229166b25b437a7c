package kr.co.dorlavio.alexplus;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import kr.co.dorlavio.alexplus.screen.IntroActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("LOGIN VISIBLE " + a.findViewById(R.id.btn_show_login).getVisibility());
    }
}
