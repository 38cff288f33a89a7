package com.ralsavik.tcmmodule.network;

import static org.junit.Assert.assertEquals;

import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.userprofile.Profile;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespRequestProfile;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.RespSymptomData;
import com.ralsavik.tcmmodule.network.models.RespVcode;
import com.ralsavik.tcmmodule.util.Encryptor;
import com.ralsavik.tcmmodule.util.Hasher;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/** The app's own network classes against the server stand-in, pointed at it by the setting. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private static final String PHONE = "0912345678";
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    /** Sign-up by code, then the password set as PasswordActivity sends it. */
    private RespRequestToken signUp(String password) throws Exception {
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        assertEquals(0, auth.checkPhoneNo(PHONE).exist);
        RespVcode code = auth.requestVerifyCode(PHONE);
        assertEquals("wrong code refused", 403, auth.verifyAndRegister(PHONE, "0000".equals(code.code) ? "1111" : "0000").errcode);
        RespRequestToken token = auth.verifyAndRegister(PHONE, code.code);
        assertEquals(200, token.errcode);
        auth.setToken(token.access_token);
        String sent = Encryptor.encrypt(Hasher.hash(password), Encryptor.generateKey(8));
        assertEquals(200, auth.setPassword(new AccountContent(token.user_id), sent).errcode);
        return token;
    }

    @Test
    public void signUpByCodeThenLogInWithThePassword() throws Exception {
        RespRequestToken token = signUp("secret12");
        ServerApiAuthenticate auth = new ServerApiAuthenticate();

        assertEquals(1, auth.checkPhoneNo(PHONE).exist);
        assertEquals(200, auth.login(PHONE, Hasher.hash("secret12")).errcode);
        assertEquals(token.user_id, auth.login(PHONE, Hasher.hash("secret12")).user_id);
        assertEquals(408, auth.login(PHONE, Hasher.hash("wrong")).errcode);
    }

    @Test
    public void theProfileAndSymptomsComeBackFromTheServer() throws Exception {
        RespRequestToken token = signUp("secret12");
        AccountContent account = new AccountContent(token.user_id);
        ServerApiSyncData sync = new ServerApiSyncData();
        sync.setToken(token.access_token);

        Profile profile = new Profile();
        profile.Name = "Lin";
        profile.Height = "172";
        assertEquals(200, sync.setProfile(account, profile).errcode);
        RespRequestProfile back = sync.requestProfile(account);
        assertEquals("Lin", back.profile.Name);
        assertEquals("172", back.profile.Height);

        SymptomDataSet symptoms = new SymptomDataSet(1_765_000_000, "2026-12-06", 3, new ArrayList());
        assertEquals(200, sync.uploadSymptom(token.user_id, new SymptomDataSet[] {symptoms}).errcode);
        RespSymptomData down = sync.downloadSymptom(token.user_id, "0");
        assertEquals(200, down.errcode);
        assertEquals(1, down.symptom_data.length);
        assertEquals("2026-12-06", down.symptom_data[0].getSymptomDate());
        assertEquals(3, down.symptom_data[0].getTimeIndex());
    }

    @Test
    public void aTokenTheServerNoLongerAcceptsGets300() throws Exception {
        RespRequestToken token = signUp("secret12");
        server.invalidateTokens(token.user_id);
        ServerApiSyncData sync = new ServerApiSyncData();
        sync.setToken(token.access_token);
        assertEquals(300, sync.requestProfile(new AccountContent(token.user_id)).errcode);
    }
}
