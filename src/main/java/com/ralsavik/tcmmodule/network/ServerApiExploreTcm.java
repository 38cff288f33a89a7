/*
 * Wraps the explore and ranking endpoints of the TCM server in blocking calls. Each public method
 * builds a request body: an AccountContent holding the token, or a TaskContent that also carries a
 * mission number. It hands that body to the Retrofit proxy created once in the constructor and
 * runs the returned Call through a ServerApiBase helper on the calling thread. Ranking and total
 * endpoints come back as raw strings through executeApiGetRespString. Lab page, mission and
 * overview endpoints come back as typed response models through executeApi, and every wrapper
 * declares IOException.
 */
package com.ralsavik.tcmmodule.network;

import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespLoadLabPage;
import com.ralsavik.tcmmodule.network.models.RespMissionCompletion;
import com.ralsavik.tcmmodule.network.models.RespMissionStatistics;
import com.ralsavik.tcmmodule.network.models.RespTaskOverview;
import com.ralsavik.tcmmodule.network.models.RespTaskStatistics;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ServerApiExploreTcm extends ServerApiBase {
	public static final String TAG = ServerApiExploreTcm.class.getSimpleName();
	/**
	 * Retrofit proxy for the private API interface, built once in the constructor and shared by
	 * every public wrapper, so no wrapper can run before construction finishes.
	 */
	private API mAPI;

	public ServerApiExploreTcm() {
		mAPI = getApi();
	}

	/**
	 * Retrofit turns each annotated method into a POST to its path with the argument as the
	 * request body; the ResponseBasic endpoints are read back as strings by the wrappers below
	 * rather than as models.
	 */
	private interface API {
		@POST("/api/mission_rank_by_point")
		Call<ResponseBasic> getTaskRankByPoint(@Body TaskContent content);

		@POST("/api/all_rank_by_point")
		Call<ResponseBasic> getAllRankByPoint(@Body AccountContent content);

		@POST("/api/user_in_mission_rank")
		Call<ResponseBasic> getUserInTaskRank(@Body TaskContent content);

		@POST("/api/user_in_all_rank")
		Call<ResponseBasic> getUserInAllRank(@Body AccountContent content);

		@POST("/api/total_points")
		Call<ResponseBasic> getTotalPoints(@Body AccountContent content);

		@POST("/api/total_users")
		Call<ResponseBasic> getTotalUsers(@Body AccountContent content);

		/**
		 * Of the endpoints in this interface, only this one sends an Accept-Charset header.
		 */
		@Headers("Accept-Charset: utf-8")
		@POST("/api/all_point_rank_by_city")
		Call<ResponseBasic> getAllPointRankByCity(@Body AccountContent content);

		@POST("/api/load_lab_page")
		Call<RespTaskStatistics> getLoadLabPage(@Body TaskContent content);

		@POST("/api/new_load_lab_page")
		Call<RespLoadLabPage> getNewLoadLabPage(@Body AccountContent content);

		/**
		 * Both getLoadLabPage overloads post to the same path; Java overload resolution picks this
		 * one whenever the argument's static type is a plain AccountContent.
		 */
		@POST("/api/load_lab_page")
		Call<RespTaskStatistics> getLoadLabPage(@Body AccountContent content);

		@POST("/api/ended_mission_data")
		Call<RespMissionStatistics> getMissionStatistics(@Body AccountContent content);

		@POST("/api/mission_completion")
		Call<RespMissionCompletion> getMissionCompletion(@Body AccountContent content);

		@POST("/api/load_main_page")
		Call<RespTaskOverview> getTaskOverview(@Body AccountContent content);
	}

	private API getApi() {
		// Built through the base helper with the same arguments as ServerApiLottery; ServerApiMisc
		// and ServerApiProfilePhoto pass 60 instead of 30 as the third argument.
		return getRetrofitWithTimeout("https://203.0.113.1:5000", 10, 30, true).create(API.class);
	}

	/**
	 * Body for mission-scoped endpoints: passes the token up to AccountContent and adds
	 * mission_number as an int, whereas ServerApiLottery's MissionContent sends it as a string.
	 */
	private class TaskContent extends AccountContent {
		private int mission_number;

		TaskContent(String token, int missionNumber) {
			super(token);
			this.mission_number = missionNumber;
		}
	}

	/**
	 * Ranking and total wrappers return the server reply as an unparsed String, leaving any
	 * parsing to the caller.
	 */
	public String getTaskRankByPoint(String token, int missionNumber) throws IOException {
		return executeApiGetRespString(mAPI.getTaskRankByPoint(new TaskContent(token, missionNumber)));
	}

	public String getAllRankByPoint(String token) throws IOException {
		return executeApiGetRespString(mAPI.getAllRankByPoint(new AccountContent(token)));
	}

	public String getUserInTaskRank(String token, int missionNumber) throws IOException {
		return executeApiGetRespString(mAPI.getUserInTaskRank(new TaskContent(token, missionNumber)));
	}

	public String getUserInAllRank(String token) throws IOException {
		return executeApiGetRespString(mAPI.getUserInAllRank(new AccountContent(token)));
	}

	public String getTotalPoints(String token) throws IOException {
		return executeApiGetRespString(mAPI.getTotalPoints(new AccountContent(token)));
	}

	public String getTotalUsers(String token) throws IOException {
		return executeApiGetRespString(mAPI.getTotalUsers(new AccountContent(token)));
	}

	public String getAllPointRankByCity(String token) throws IOException {
		return executeApiGetRespString(mAPI.getAllPointRankByCity(new AccountContent(token)));
	}

	public RespTaskStatistics getLoadLabPage(String token, int missionNumber) throws IOException {
		return executeApi(mAPI.getLoadLabPage(new AccountContent(token)));
	}

	public RespLoadLabPage getNewLoadLabPage(String token) throws IOException {
		return executeApi(mAPI.getNewLoadLabPage(new AccountContent(token)));
	}

	public RespMissionStatistics getMissionStatistics(String token) throws IOException {
		return executeApi(mAPI.getMissionStatistics(new AccountContent(token)));
	}

	public RespMissionCompletion getMissionCompletion(String token) throws IOException {
		return executeApi(mAPI.getMissionCompletion(new AccountContent(token)));
	}

	public RespTaskOverview getTaskOverview(String token) throws IOException {
		return executeApi(mAPI.getTaskOverview(new AccountContent(token)));
	}

    /**
     * Answers true, in line with the String-returning wrappers above; ServerApiMisc answers false
     * for its typed models.
     */
    @Override
    protected boolean returnResponseInString() {
        return true;
    }
}
