/*
 * Groups the remaining TCM server endpoints behind blocking methods: server time, task countdown
 * and date table, achievements, lottery overview and icons, questionnaire summaries, news and
 * extra tasks. Each method wraps its arguments in AccountContent or a small subclass and calls the
 * Retrofit proxy built once in the constructor. It returns the model from ServerApiBase.executeApi
 * and declares IOException. Several response models are declared here as inner classes extending
 * ResponseBasic, each adding public final fields for its endpoint's values.
 */
package com.ralsavik.tcmmodule.network;

import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;
import com.ralsavik.tcmmodule.models.localstore.News;
import com.ralsavik.tcmmodule.models.task.QuestionnaireSummary;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespGetAchievement;
import com.ralsavik.tcmmodule.network.models.RespGetLotteryIcons;
import com.ralsavik.tcmmodule.network.models.RespMissionDate;
import com.ralsavik.tcmmodule.network.models.RespServerTime;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class ServerApiMisc extends ServerApiBase {
	public static final String TAG = ServerApiMisc.class.getSimpleName();

	private API mAPI;

	public ServerApiMisc() {
		mAPI = getApi();
	}


	/**
	 * Answers false, unlike ServerApiExploreTcm, in line with the wrappers here that return typed
	 * models rather than strings.
	 */
	@Override
	protected boolean returnResponseInString() {
		return false;
	}

	private API getApi() {
		// Passes 60 as the third argument where ServerApiExploreTcm and ServerApiLottery pass 30.
		return getRetrofitWithTimeout("https://203.0.113.1:5000", 10, 60, true).create(API.class);
	}

	private interface API {
		@POST("/api/cur_time")
		Call<RespServerTime> getServerTime(@Body AccountContent content);

		@POST("/api/next_start") 
		Call<ServerApiMisc.RespTaskStartCountDown> getTaskStartCountdown(@Body AccountContent content);

		@POST("/api/get_started")
		Call<RespMissionDate> getTaskDateTable(@Body AccountContent content);

		@POST("/api/get_achievement")
		Call<RespGetAchievement> getAchievement(@Body AchievementContent get_achievement);

		@POST("/api/lottery_overview")
		Call<RespGetLotteryOverview> getLotteryOverview(@Body AccountContent content);

		/**
		 * Returns icon data selected by GetIconsContent.iconVer, not the overview served by
		 * /api/lottery_overview above.
		 */
		@POST("/api/get_lotteryoverview")
		Call<RespGetLotteryIcons> getLotteryIcons(@Body GetIconsContent content);

		@POST("/api/ques_summary")
		Call<RespGetQuestionnaireSummary> getQuestionnaireSummary(@Body GetFunFactsContent content);

		/**
		 * Both news endpoints take the same GetNewsContent body; the path alone decides whether an
		 * index or a single article comes back.
		 */
		@POST("/api/get_news_index")
		Call<RespNewsIndex> getNewsIndex(@Body GetNewsContent content);

		@POST("/api/get_news_article")
		Call<RespNews> getNews(@Body GetNewsContent content);

		@POST("/api/get_extra_task")
		Call<RespExtraTask> getExtraTask(@Body AccountContent content);

		@POST("/api/get_extra_progress")
		Call<RespExtraTaskProgress> getExtraTaskProgress(@Body AccountContent content);
	}

	public RespServerTime getServerTime(String token) throws IOException {
		return executeApi(mAPI.getServerTime(new AccountContent(token)));
	}

	public RespTaskStartCountDown getNextTaskCountdown(String token) throws IOException {
		return executeApi(mAPI.getTaskStartCountdown(new AccountContent(token)));
	}

	public RespMissionDate getTaskDateTable(String token) throws IOException {
		return executeApi(mAPI.getTaskDateTable(new AccountContent(token)));
	}

	/**
	 * The achievement number travels in AchievementContent's achieve field.
	 */
	public RespGetAchievement getAchievements(String token, int achievement) throws IOException {
		return executeApi(mAPI.getAchievement(new AchievementContent(token, achievement)));
	}

	public RespGetLotteryOverview getLotteryOverview(String token) throws IOException {
		return executeApi(mAPI.getLotteryOverview(new AccountContent(token)));
	}

	public RespGetLotteryIcons getLotteryIcons(String token, int iconVer) throws IOException {
		return executeApi(mAPI.getLotteryIcons(new GetIconsContent(token, iconVer)));
	}

	/**
	 * Posts to /api/ques_summary, with timestamp and language sent as the int fields timestamp and
	 * lang.
	 */
	public RespGetQuestionnaireSummary getFunFacts(String token, int timestamp, int language) throws IOException {
		return executeApi(mAPI.getQuestionnaireSummary(new GetFunFactsContent(token, timestamp, language)));
	}

	public RespNewsIndex getNewsIndex(String token, String newsId) throws IOException {
		return executeApi(mAPI.getNewsIndex(new GetNewsContent(token, newsId)));
	}

	public RespNews getNews(String token, String newsId) throws IOException {
		return executeApi(mAPI.getNews(new GetNewsContent(token, newsId)));
	}

	public RespExtraTask getExtraTask(String token) throws IOException {
		return executeApi(mAPI.getExtraTask(new AccountContent(token)));
	}

	public RespExtraTaskProgress getExtraTaskProgress(String token) throws IOException {
		return executeApi(mAPI.getExtraTaskProgress(new AccountContent(token)));
	}

	/**
	 * Body for getAchievements; achieve is the only field added to the token.
	 */
	private class AchievementContent extends AccountContent {
		private int achieve;

		AchievementContent(String token, int achievement) {
			super(token);
			this.achieve = achievement;
		}
	}

	private class GetIconsContent extends AccountContent {

		private int iconVer;

		GetIconsContent(String token, int iconVer) {
			super(token);
			this.iconVer = iconVer;
		}
	}

	/**
	 * A non-static inner class, so instances need an enclosing ServerApiMisc, which the instance
	 * wrapper methods supply.
	 */
	public class GetFunFactsContent extends AccountContent{

		private int timestamp;
		private int lang;

		GetFunFactsContent(String token, int timestamp, int language){
			super(token);
			this.timestamp = timestamp;
			this.lang = language;
		}
	}

	public class GetNewsContent extends AccountContent{
		private String news_id;
		GetNewsContent(String token, String news_id){
			super(token);
			this.news_id = news_id;
		}
	}

	//////// data container

	public class RespTaskStartCountDown extends ResponseBasic {
        public final int countdown;

		public RespTaskStartCountDown(int code, String msg, int countdown) {
			super(code, msg);
			this.countdown = countdown;
		}

		/**
		 * Appends with no separator; for example, a countdown of 5 adds "countdown:5" directly
		 * after the base text.
		 */
		@Override
		public String toString() {
			return super.toString() + "countdown:" + countdown;
		}
	}

	public class RespGetLotteryOverview extends ResponseBasic {
        public final LotteryOverview lottery_overview;

        public RespGetLotteryOverview(int code, String msg, LotteryOverview lottery_overview){
			super(code, msg);
			this.lottery_overview = lottery_overview;
		}

		/**
		 * Calls lottery_overview.toString() directly, so this throws NullPointerException when the
		 * reply carried no overview.
		 */
		@Override
		public String toString(){
			return super.toString() + lottery_overview.toString();
		}
	}

	public class RespGetQuestionnaireSummary extends ResponseBasic{
        public final QuestionnaireSummary[] questionnaire_summary;

        public RespGetQuestionnaireSummary(int code, String msg, QuestionnaireSummary questionnaire_summary[]){
			super(code, msg);
			this.questionnaire_summary = questionnaire_summary;
		}

		/**
		 * Adds nothing to the base text; the summary array is not printed.
		 */
		@Override
		public String toString(){
			return super.toString();
		}
	}

	public class RespNewsIndex extends ResponseBasic{
        public final News[] news_index;

        public RespNewsIndex(int code, String msg, News[] news_index){
			super(code, msg);
			this.news_index = news_index;
		}

		@Override
		public String toString(){
			return super.toString();
		}
	}

	public class RespNews extends ResponseBasic{
        public final News news;

        public RespNews(int code, String msg, News news){
			super(code, msg);
			this.news = news;
		}

		@Override
		public String toString(){
			return super.toString();
		}
	}

	/**
	 * The constructor stores its ecg, band and quest arguments into the *_req fields, while
	 * RespExtraTaskProgress keeps the same three values under unsuffixed names.
	 */
	public class RespExtraTask extends ResponseBasic{
        public final int ecg_req;
        public final int band_req;
		public final int quest_req;

        public RespExtraTask(int code, String msg, int ecg, int band, int quest){
			super(code, msg);
			this.ecg_req = ecg;
			this.band_req = band;
			this.quest_req = quest;
		}

		@Override
		public String toString(){
			return super.toString();
		}
	}

	public class RespExtraTaskProgress extends ResponseBasic{
		public final int ecg;
		public final int band;
		public final int quest;

        public RespExtraTaskProgress(int code, String msg, int ecg, int band, int quest){
			super(code, msg);
			this.ecg = ecg;
			this.band = band;
			this.quest = quest;
		}

		@Override
		public String toString(){
			return super.toString();
		}
	}
}
