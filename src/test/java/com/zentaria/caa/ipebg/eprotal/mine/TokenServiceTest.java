package com.zentaria.caa.ipebg.eprotal.mine;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.service.TokenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TokenService: the stored token checked with the server when the service starts. */
@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {

    @Test
    public void checksTheTokenKeepsTheNextCheckTimeAndClearsItForABadToken() throws Exception {
        Portal.signIn("F2301001", "pass1001");
        // A good answer with no time stored: the client's interceptor stores now, then the service,
        // finding a time, moves it on five minutes.
        long before = System.currentTimeMillis();
        TokenService service = Robolectric.buildService(TokenService.class).create().get();
        Portal.idleUntil(() -> storedTime() >= before + 300000L);
        assertTrue(storedTime() <= System.currentTimeMillis() + 300000L);
        // A client binding to the service reaches it.
        assertSame(service, ((TokenService.MyBinder) service.onBind(new Intent())).getService());

        // A later good check, the stored time past: the interceptor stores now + 5 minutes, the
        // service five minutes more.
        SPUtils.getInstance().save("KEY_TOKEN_UPDATE_TIME", "" + (System.currentTimeMillis() - 600000L));
        long later = System.currentTimeMillis();
        Robolectric.buildService(TokenService.class).create();
        Portal.idleUntil(() -> storedTime() >= later + 600000L);
        assertTrue(storedTime() <= System.currentTimeMillis() + 600000L);

        // A bad token once the time is past: the interceptor stores "0", the service removes the time.
        SPUtils.getInstance().save("JID", "not-a-token");
        SPUtils.getInstance().save("KEY_TOKEN_UPDATE_TIME", "" + (System.currentTimeMillis() - 1000));
        Robolectric.buildService(TokenService.class).create();
        Portal.idleUntil(() -> SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", "").isEmpty());
    }

    private static long storedTime() {
        String time = SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", "");
        return time.isEmpty() ? -1 : Long.parseLong(time);
    }
}
