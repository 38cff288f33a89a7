/*
 * Wraps the account endpoints (phone check, SMS code request, code verification, password and
 * phone changes, and login) as blocking calls that return the parsed reply. Each public method
 * puts its arguments into a small body class that Gson turns into JSON, builds the call on the
 * interface created in the constructor, and runs it through executeApi. executeApi returns null
 * for a non-2xx status, an empty body or unparsable JSON, and lets IOException through. The
 * inherited interceptor adds the token set by setToken to every request.
 */
package com.ralsavik.tcmmodule.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import com.google.gson.Gson;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespCheckPhone;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.RespVcode;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

import java.io.IOException;

public class ServerApiAuthenticate extends ServerApiBase {
	public static final String TAG = ServerAuthenticate.class.getSimpleName();

	private API mAPI;
	
	/**
	 * Stores the token that the inherited HeaderInterceptor sends as "Authorization: Token
	 * <token>" on later requests of this instance.
	 */
	@Override
	public void setToken(String jwtAccessToken) {
		super.setToken(jwtAccessToken);
	}

    private API getApi() {
        // Uses a 5-second connect timeout, a 10-second read timeout and the lenient Gson
        // converter, against ServerApiBase.API_URL after resolveBaseUrl.
        return getRetrofitWithTimeout(API_URL, 5, 10, true).create(API.class);
    }

    public RespCheckPhone checkPhoneNo(String phoneNo) throws IOException {
        return executeApi(mAPI.checkPhoneNo(new PhoneNoContent(phoneNo)));
    }

    public RespVcode requestVerifyCode(String phoneNo) throws IOException {
        return executeApi(mAPI.requestVerifyCode(new PhoneNoContent(phoneNo)));
    }

    /**
     * Posts to the same endpoint as onlyVerifyCode; this body has no userid key.
     */
    public RespRequestToken verifyAndRegister(String phoneNo, String code) throws IOException {
        return executeApi(mAPI.verifyCode(new VerifyCodeContent(phoneNo, code)));
    }

    /**
     * The body carries userid, code and phoneno together.
     */
    public RespRequestToken onlyVerifyCode(String userid, String phoneNo, String code) throws IOException {
        return executeApi(mAPI.verifyCode(new VerifyCodeWithUseridContent(userid, phoneNo, code)));
    }

    public ResponseBasic setPassword(AccountContent accountInfo, String password) throws IOException {
        return executeApi(mAPI.setPassword(new SetPasswordContent(accountInfo, password)));
    }

    public ResponseBasic changePassword(AccountContent accountInfo, String newPassword) throws IOException {
        return executeApi(mAPI.changePassword(new ChangePasswordContent(accountInfo, newPassword)));
    }

    public ResponseBasic changePhoneNo(AccountContent accountInfo, String newPhoneNo) throws IOException {
        return executeApi(mAPI.changePhoneno(new ChangePhoneNo(accountInfo, newPhoneNo)));
    }

    public RespRequestToken login(String userid, String password) throws IOException {
        return executeApi(mAPI.login(new LoginContent(userid, password)));
    }

    public ResponseBasic headerTest(AccountContent accountInfo) throws IOException {
        // The account argument is not used; the Access_Token header carries the fixed text
        // "TestHeader".
        return executeApi(mAPI.headertest("TestHeader"));
    }

    private interface API {

        @POST("/api/check_user_status")
        Call<RespCheckPhone> checkPhoneNo(@Body PhoneNoContent phoneNo);

        @POST("/api/sms_service")
        Call<RespVcode> requestVerifyCode(@Body PhoneNoContent phoneNo);

        /**
         * Both verifyCode overloads post to the same path; only the JSON body differs.
         */
        @POST("/api/verify_code")
        Call<RespRequestToken> verifyCode(@Body VerifyCodeContent content);

        @POST("/api/verify_code")
        Call<RespRequestToken> verifyCode(@Body VerifyCodeWithUseridContent content);

        @POST("/api/set_password")
        Call<ResponseBasic> setPassword(@Body SetPasswordContent content);

        @POST("/api/change_password")
        Call<ResponseBasic> changePassword(@Body ChangePasswordContent content);

        @POST("/api/change_phoneno")
        Call<ResponseBasic> changePhoneno(@Body ChangePhoneNo content);

        @POST("/api/user_login")
        Call<RespRequestToken> login(@Body LoginContent loginContent);

        @POST("/api/headertest.php")
        Call<ResponseBasic> headertest(@Header("Access_Token") String jsonWebToken);
    }

    /**
     * In the body classes, Gson writes each declared field, inherited ones included, as a JSON
     * key, so PhoneNoContent("555") becomes {"phoneno":"555"}. A null field is left out because
     * the Gson in use does not serialize nulls.
     */
    private class PhoneNoContent {
        private String phoneno;

        PhoneNoContent(String phoneNo) {
            this.phoneno = phoneNo;
        }
    }

    /**
     * Holds the Gson JSON text of a VerifyCodeContent as one string field.
     */
    private class VerifyCodeJsonContent {
        private final String json;

        VerifyCodeJsonContent(VerifyCodeContent content) {
            json  = new Gson().toJson(content);
        }
    }

    private class VerifyCodeContent extends PhoneNoContent {
        public String code;

        VerifyCodeContent(String phoneNo, String code) {
            super(phoneNo);
            this.code = code;
        }
    }

    private class VerifyCodeWithUseridContent extends PhoneNoContent {
        public String userid;
        public String code;

        VerifyCodeWithUseridContent(String userid, String phoneNo, String code) {
            super(phoneNo);
            this.userid = userid;
            this.code = code;
        }
    }

    /**
     * Passes the given account to the AccountContent constructor, then adds password. The two
     * change classes below follow the same pattern with new_password and new_phone.
     */
    private class SetPasswordContent extends AccountContent {
        private String password;

        SetPasswordContent(AccountContent accountInfo, String password) {
            super(accountInfo);
            this.password = password;
        }
    }

    private class ChangePasswordContent extends AccountContent {
        private String new_password;

        ChangePasswordContent(AccountContent accountInfo, String new_password) {
            super(accountInfo);
            this.new_password = new_password;
        }
    }

    private class ChangePhoneNo extends AccountContent {
        private String new_phone;

        ChangePhoneNo(AccountContent accountInfo, String new_phone) {
            super(accountInfo);
            this.new_phone = new_phone;
        }
    }

    private class LoginContent {
        private String userid;
        private String password;

        LoginContent(String userid, String password) {
            this.userid = userid;
            this.password = password;
        }
    }

    /**
     * Builds the Retrofit interface once; every public method uses it.
     */
    public ServerApiAuthenticate() {
        mAPI = getApi();
    }
}
