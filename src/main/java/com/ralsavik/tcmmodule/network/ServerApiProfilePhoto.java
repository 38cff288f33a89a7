/*
 * Uploads profile photos and signature files as multipart forms and fetches the stored photo. Each
 * upload method serializes the AccountContent to JSON with Gson and sends it as a "data" form
 * field next to the file. It also puts the token in the Authorization header with a "Token "
 * prefix. getPhoto instead posts the AccountContent as a plain body without that header, and all
 * calls block through ServerApiBase.executeApi and declare IOException.
 */
package com.ralsavik.tcmmodule.network;

import com.google.gson.Gson;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespGetPhoto;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class ServerApiProfilePhoto extends ServerApiBase {
	public static final String TAG = ServerApiProfilePhoto.class.getSimpleName();
	private API mAPI;

	public ServerApiProfilePhoto() {
		mAPI = getApi();
	}

	private interface API {
		@POST("/api/get_photo")
		Call<RespGetPhoto> getPhoto(@Body AccountContent content);

		/**
		 * uploadPhoto and uploadPhoto2 share a path but differ in how the multipart body is
		 * assembled.
		 */
		@Multipart
		@POST("/api/upload_photo_form")
		Call<ResponseBasic> uploadPhoto(@Header("Authorization") String token,
										@Part MultipartBody.Part data,
										@Part MultipartBody.Part photo);

		@Multipart
		@POST("/api/upload_photo_form")
		Call<ResponseBasic> uploadPhoto2(@Header("Authorization") String token,
										@Part("files") RequestBody photo);

		@Multipart
		@POST("/api/upload_sign_form") 
		Call<ResponseBasic> uploadSignature(@Header("Authorization") String token,
											@Part MultipartBody.Part data,
											@Part MultipartBody.Part signature);
	}

	private API getApi() {
		return getRetrofitWithTimeout("https://203.0.113.1:5000", 10, 60, true).create(API.class);
	}

	public ResponseBasic uploadPhotoFile(String token, AccountContent accountContent, File file) throws IOException {
		// The header value has the form "Token <token>"; for example, token abc gives "Token abc".
		String bearer = "Token " + token;
		Gson gson = new Gson();
		String data = gson.toJson(accountContent);
		MultipartBody.Part dataBody = MultipartBody.Part.createFormData("data", data);
		// Declared as image/png whatever the file holds; OkHttp reads the file when the request is
		// written, so it must still exist while executeApi runs.
		RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), file);
		// The local file name becomes the part's filename.
		MultipartBody.Part fileSent = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
		return executeApi(mAPI.uploadPhoto(bearer, dataBody, fileSent));
	}

	public ResponseBasic uploadPhotoFile2(String token, AccountContent accountContent, File file) throws IOException {
		String bearer = "Token " + token;
		Gson gson = new Gson();
		String data = gson.toJson(accountContent);

		MultipartBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("data", data)
				.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
				.build();
		return executeApi(mAPI.uploadPhoto2(bearer, requestBody));
	}

	/**
	 * No Authorization header is sent here; the token travels only inside the body.
	 */
	public RespGetPhoto getPhoto(AccountContent accountContent) throws IOException {
		return executeApi(mAPI.getPhoto(accountContent));
	}

	public ResponseBasic uploadSignatureFile(String token, AccountContent accountContent, File file) throws IOException {
		String bearer = "Token " + token;
		Gson gson = new Gson();
		String content = gson.toJson(accountContent);
		MultipartBody.Part contentBody = MultipartBody.Part.createFormData("data", content);
		// The signature file is sent with type application/xml.
		RequestBody fileBody = RequestBody.create(MediaType.parse("application/xml"), file);
		// The part filename is the current Unix time from DateUtils as text, not the local file
		// name.
		MultipartBody.Part fileBodyToSend = MultipartBody.Part.createFormData("file", String.valueOf(DateUtils.currentUnixTime()), fileBody);
		return executeApi(mAPI.uploadSignature(bearer, contentBody, fileBodyToSend));
	}
}
