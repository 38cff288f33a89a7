/*
 * Uploads device recordings (ECG raw, RR, acceleration and behavior data) as form-encoded POSTs to
 * one fixed server and reports each outcome through an UploadCallback. The constructor builds the
 * Retrofit API once through the base class, with a 10 s connect timeout, a 30 s read timeout and
 * only the scalar converter, so every reply arrives as plain String text. The String-based and
 * RecordFile-based upload methods enqueue their call and later fire the matching done method when
 * the reply text contains "Success". On any other reply or on a network failure they call error
 * with the matching TASK_ code. The user name given at construction is sent with every request.
 */
package com.ralsavik.tcmmodule.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import com.ralsavik.at202.model.RecordFile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerApiAt202TestLog extends ServerApiBase {
	public static final String TAG = ServerApiAt202TestLog.class.getSimpleName();

	/**
	 * Codes passed to UploadCallback.error so that one listener can tell which of the four uploads
	 * failed.
	 */
	public static final int TASK_ECGRAW = 0;
	public static final int TASK_RR = 1;
	public static final int TASK_ACC = 2;
	public static final int TASK_BEHAVIOR = 3;

	/**
	 * Holds the device id, the firmware version and the Base64 text that the RawContent overload
	 * of uploadRaw sends.
	 */
	private class RawContent
	{
		private String deviceId;
		private String deviceVer;
		private String rawData;
		
		RawContent(String deviceId, String deviceVer, String rawData)
		{
			this.deviceId = deviceId;
			this.deviceVer = deviceVer;
			this.rawData = rawData;
		}
	}
	
	private UploadCallback callback;
	
	/**
	 * Has one completion method per upload kind, and error receives a TASK_ constant; these are
	 * invoked later from the enqueue callbacks, after the upload method has returned.
	 */
	public interface UploadCallback
	{
		void ecgRawUploadDone();
		void rrUploadDone();
		void accUploadDone();
		void behaviorUploadDone();

		void error(int what_task);
	}


	public static final String API_URL = "https://203.0.113.1:8080/";
	
	private interface API
	{
        @FormUrlEncoded
		@POST("/demo_app/WAVE_RAW/RAW_UP.CFM")
		Call<String> uploadRaw(@Field("User_Name") String userName, @Field("Device_ID") String deviceId,
								@Field("Fw_Ver") String deviceVer, @Field("Dev_DateTime") String dateTimeS, @Field("Base64_Content") String content);
		
		@POST("/demo_app/RAW_UP.CFM")
		Call<String> uploadRaw(@Body String testContent);

        @FormUrlEncoded
        @POST("/demo_app/RR/RAW_UP.CFM")
        Call<String> uploadRr(@Field("User_Name") String userName, @Field("Device_ID") String deviceId,
                               @Field("Fw_Ver") String deviceVer, @Field("Dev_DateTime") String dateTimeS, @Field("Base64_Content") String content);

        @FormUrlEncoded
        @POST("/demo_app/ACC/RAW_UP.CFM")
        Call<String> uploadAcc(@Field("User_Name") String userName, @Field("Device_ID") String deviceId,
                                @Field("Fw_Ver") String deviceVer, @Field("Dev_DateTime") String dateTimeS, @Field("Base64_Content") String content);

		@FormUrlEncoded
		@POST("/demo_app/behavior/RAW_UP.CFM")
		Call<String> uploadBehavior(@Field("User_Name") String userName, @Field("Device_ID") String deviceId,
				@Field("Fw_Ver") String deviceVer, @Field("Dev_DateTime") String dateTimeS, @Field("Base64_Content") String content);
	}

    private API mAPI;
	private String userName;
	
	public ServerApiAt202TestLog(UploadCallback callback, String userName) {
        // getApi applies the tcm.server property through the base class at this moment, so
        // changing the property later does not affect this instance.
        mAPI = getApi();
		this.callback = callback;
		this.userName = userName;
	}

    private API getApi() {
        return getRetrofitWithTimeout(API_URL, 10, 30, false).create(API.class);
    }
	
	public void uploadRaw(RawContent rawContent)
	{
		// Dev_DateTime here is Unix seconds as text, unlike the formatted stamp sent by the other
		// uploadRaw.
		long time = System.currentTimeMillis() / 1000;
		String dateTime = String.valueOf(time);
		
		Call<String> call = mAPI.uploadRaw(userName, rawContent.deviceId, rawContent.deviceVer, dateTime, rawContent.rawData);
		call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // No callback is invoked on this path. A null body, which Retrofit gives for a
                // non-2xx reply, throws NullPointerException here and is only printed.
                try {
                    System.out.println(response.body().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
            }
        });
	}
	public void uploadRaw(String deviceId, String deviceVer,String rawFileContent)
	{
		// Stamps the local device time as yyyyMMdd-HHmmss. A new formatter is made on each call,
		// so no formatter is shared between threads.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String dateTime = simpleDateFormat.format(new Date());

		Call<String> call = mAPI.uploadRaw(userName, deviceId, deviceVer, dateTime, rawFileContent);
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // String.valueOf turns a null body, as on a non-2xx reply, into "null", so
                    // such replies take the error branch instead of throwing.
                    String rtn = String.valueOf(response.body());
                    if (rtn.contains("Success")) {
                        callback.ecgRawUploadDone();
                    } else {
                        callback.error(TASK_ECGRAW);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                callback.error(TASK_ECGRAW);
            }
        });

	}

    public void uploadRr(String deviceId, String deviceVer, RecordFile recordFile)
    {
        // The RecordFile supplies its own dateTime and Base64 content, so no timestamp is created
        // here.
        Call<String> call = mAPI.uploadRr(userName, deviceId, deviceVer, recordFile.dateTime,
                recordFile.base64Content);
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    String rtn = String.valueOf(response.body());
                    if (rtn.contains("Success")) {
                        callback.rrUploadDone();
                    } else {
                        callback.error(TASK_RR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                callback.error(TASK_RR);
            }
        });
    }

    public void uploadAcc(String deviceId, String deviceVer, RecordFile recordFile)
    {
        // Follows the same flow as uploadRr, but posts to the ACC path and reports through
        // accUploadDone or TASK_ACC.
        Call<String> call = mAPI.uploadAcc(userName, deviceId, deviceVer, recordFile.dateTime,
                recordFile.base64Content);
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    String rtn = String.valueOf(response.body());
                    if (rtn.contains("Success")) {
                        callback.accUploadDone();
                    } else {
                        callback.error(TASK_ACC);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                callback.error(TASK_ACC);
            }
        });
    }

	public void uploadBehavior(String deviceId, String deviceVer, String dateTime, String behaviorFileContent) {
		// An empty device id is sent as "0". A null id throws NullPointerException here, before
		// anything is queued.
		if(deviceId.length() == 0)
			deviceId="0";
		// dateTime is passed through unchanged, in whatever format the caller built it.
		Call<String> call = mAPI.uploadBehavior(userName, deviceId, deviceVer, dateTime, behaviorFileContent);
		call.enqueue(new Callback<String>() {

			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				try {
					String rtn = String.valueOf(response.body());
					if (rtn.contains("Success")) {
						callback.behaviorUploadDone();
					} else {
						callback.error(TASK_BEHAVIOR);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				t.printStackTrace();
				callback.error(TASK_BEHAVIOR);
			}
		});

	}
}
