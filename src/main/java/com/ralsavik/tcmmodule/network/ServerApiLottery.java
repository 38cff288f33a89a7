/*
 * Exposes the lottery and shipping-info endpoints. Most public methods only build the request body
 * and return an unexecuted Retrofit Call, leaving the caller to execute it or enqueue it. The two
 * Sync methods instead run the call at once through ServerApiBase.executeApi and declare
 * IOException. The constructor stores a token with setToken before building the proxy, yet each
 * method still takes its own token for the body.
 */
package com.ralsavik.tcmmodule.network;

import android.support.annotation.Keep;

import com.ralsavik.tcmmodule.models.userprofile.ShippingInfo;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespLotteryChance;
import com.ralsavik.tcmmodule.network.models.RespLotteryHistory;
import com.ralsavik.tcmmodule.network.models.RespLotteryNextDate;
import com.ralsavik.tcmmodule.network.models.RespLotteryResult;
import com.ralsavik.tcmmodule.network.models.RespNewLotteryChance;
import com.ralsavik.tcmmodule.network.models.RespShippingInfo;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ServerApiLottery extends ServerApiBase {
	public static final String TAG = ServerAuthenticate.class.getSimpleName();
	/**
	 * Retrofit proxy shared by all methods, created in the constructor after the token has been
	 * stored.
	 */
	private API mAPI;

	public ServerApiLottery(String token) {
		// Keep setToken ahead of getApi so the token is already stored on the base class when the
		// Retrofit instance is built.
		setToken(token);
		mAPI = getApi();
	}

	private interface API {
		@Headers("Accept-Charset: utf-8")
		@POST("/api/upload_shipping_info")
		Call<ResponseBasic> uploadShippingInfo(@Body ShippingInfoContent content);

		@Headers("Accept-Charset: utf-8")
		@POST("/api/check_shipping_info")
		Call<RespShippingInfo> getShippingInfo(@Body AccountContent content);

		/**
		 * checkChance and getNextLotterDate take a MissionContent body; the remaining endpoints
		 * send only the token.
		 */
		@POST("/api/check_lottery_chances")
		Call<RespLotteryChance> checkChance(@Body MissionContent content);

		@POST("/api/new_check_lottery_chances")
		Call<RespNewLotteryChance> newCheckChance(@Body AccountContent content);

		@POST("/api/get_next_lottery_date")
		Call<RespLotteryNextDate> getNextLotterDate(@Body MissionContent content);

		@POST("/api/new_lottery_result")
		Call<RespLotteryResult> getLotteryResult(@Body AccountContent content);

		@POST("/api/lottery_history")
		Call<RespLotteryHistory> getLotteryHistory(@Body AccountContent content);
	}

	private API getApi() {
		return getRetrofitWithTimeout("https://203.0.113.1:5000", 10, 30, true).create(API.class);
	}

	@Keep
	private class EcgIdContent extends AccountContent {
		public String ecgid;

		EcgIdContent(String token, String ecgId) {
			super(token);
			this.ecgid = ecgId;
		}
	}

	/**
	 * Nests the whole ShippingInfo object under shipping_data, next to the token held by
	 * AccountContent.
	 */
	@Keep
	private class ShippingInfoContent extends AccountContent {
		public ShippingInfo shipping_data;

		ShippingInfoContent(String token, ShippingInfo shippingInfo) {
			super(token);
			this.shipping_data = shippingInfo;
		}
	}

	@Keep
	private class MissionContent extends AccountContent {
		public String mission_number;

		/**
		 * The mission number is sent as a decimal string; for example, 3 becomes "3".
		 */
		MissionContent(String token, int missionNumber) {
			super(token);
			this.mission_number = String.valueOf(missionNumber);
		}
	}

	/**
	 * Returns the Call without executing it; a Retrofit Call can be executed or enqueued only
	 * once, so a retry needs call.clone() or a fresh call from this method.
	 */
	public Call<ResponseBasic> uploadShippingInfo(String token, ShippingInfo shippingInfo) {
		return mAPI.uploadShippingInfo(new ShippingInfoContent(token, shippingInfo));
	}

	public Call<RespShippingInfo> getShippingInfo(String token) {
		return mAPI.getShippingInfo(new AccountContent(token));
	}

	public Call<RespLotteryChance> checkChance(String token, int missionNumber) {
		return mAPI.checkChance(new MissionContent(token, missionNumber));
	}

	public Call<RespNewLotteryChance> newCheckChance(String token) {
		return mAPI.newCheckChance(new AccountContent(token));
	}

	public Call<RespLotteryNextDate> getNextLotteryDate(String token, int missionNumber) {
		return mAPI.getNextLotterDate(new MissionContent(token, missionNumber));
	}

	public Call<RespLotteryResult> getLotteryResult(String token) {
		return mAPI.getLotteryResult(new AccountContent(token));
	}

	public Call<RespLotteryHistory> getLotteryHistory(String token) {
		return mAPI.getLotteryHistory(new AccountContent(token));
	}

	// sync version

	public ResponseBasic uploadShippingInfoSync(String token, ShippingInfo shippingInfo) throws IOException {
		// Blocking variant that executes on the calling thread, so it must not run on the Android
		// main thread.
		return executeApi(mAPI.uploadShippingInfo(new ShippingInfoContent(token, shippingInfo)));
	}

	/**
	 * Takes a prebuilt AccountContent instead of a token, so the caller supplies the body as is.
	 */
	public RespShippingInfo getShippingInfoSync(AccountContent accountContent) throws IOException {
		return executeApi(mAPI.getShippingInfo(accountContent));
	}
}
