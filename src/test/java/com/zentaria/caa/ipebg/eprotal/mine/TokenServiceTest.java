package com.zentaria.caa.ipebg.eprotal.mine;

import static org.junit.Assert.assertEquals;

import com.zentaria.baselib.SPUtils;
import com.zentaria.caa.ipebg.eprotal.Portal;
import com.zentaria.caa.ipebg.eprotal.service.TokenService;
import com.zentaria.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TokenService: the stored token checked with the server when the service starts. */
@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {

    @Test
    public void checksTheTokenKeepsTheNextCheckTimeAndClearsItForABadToken() throws Exception {
        StubServer.Session s = Portal.signIn("E1001", "pass1001");
        SPUtils.getInstance().save("TOKEN", s.jid());
        Robolectric.buildService(TokenService.class).create();
        Portal.idleUntil(() -> !SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", "").isEmpty());
        long first = Long.parseLong(SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", ""));

        // A later good check moves the stored time on five minutes from its old value.
        long past = first - 600000L;
        SPUtils.getInstance().save("KEY_TOKEN_UPDATE_TIME", "" + past);
        Robolectric.buildService(TokenService.class).create();
        Portal.idleUntil(() -> !SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", "").equals("" + past));
        assertEquals(past + 300000L, Long.parseLong(SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", "")));

        // While that time is ahead, no check is made; once past, a bad token clears it.
        SPUtils.getInstance().save("TOKEN", "not-a-token");
        SPUtils.getInstance().save("KEY_TOKEN_UPDATE_TIME", "" + (System.currentTimeMillis() - 1000));
        Robolectric.buildService(TokenService.class).create();
        Portal.idleUntil(() -> SPUtils.getInstance().get("KEY_TOKEN_UPDATE_TIME", "").isEmpty());
    }
}
