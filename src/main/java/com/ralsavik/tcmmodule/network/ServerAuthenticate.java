/*
 * Sends a login request to a fixed server address over Retrofit and OkHttp, and returns the access
 * token when the server accepts it. login() turns the id and type into JSON with Gson, wraps that
 * string in a PostContent, builds a new Retrofit client for each call and runs the request
 * synchronously on the calling thread. LoggingInterceptor sits in the OkHttp chain. When debug
 * logging is on, it logs the request, its POST body, the timing and the response body.
 */
package com.ralsavik.tcmmodule.network;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ServerAuthenticate {

    public static final String TAG = "ServerAuthenticate";
    public static final String API_URL = "https://192.168.2.86";
    /**
     * Gson fills these fields from the response JSON by matching their names (respCode, respMsg,
     * accessToken).
     */
    public static class ServerResponse {
        public final int respCode;
        public final String respMsg;
        public final String accessToken;
        public ServerResponse(int respcode,String respmsg,String accesstoken){
            respCode = respcode;
            respMsg = respmsg;
            accessToken = accesstoken;
        }

        @Override
        public String toString() {
            return String.valueOf(respCode)+","+respMsg+","+accessToken;
        }
    }
    /**
     * Gson serializes this as an object with one "json" field that holds the already-encoded
     * string. So id "a" and type "b" are sent as {"json":"{\"id\":\"a\",\"type\":\"b\"}"}.
     */
    public static class PostContent {
        public final String json;

        public PostContent(String json_) {
            this.json = json_;
        }

    }
    /**
     * Gson reads these private fields by reflection to produce {"id":...,"type":...}.
     */
    public static class UserAccount {
        private String id;
        private String type;

        public UserAccount (String accountId, String accountType) {
            id = accountId;
            type = accountType;
        }
    }
    /**
     * Timeouts are in seconds. A new client and interceptor are built on every call, so no
     * connection state is shared between logins.
     */
    private Retrofit getRetrofitWithTimeout(String baseurl, int connecttimeout,int readtimeout ){
        // Lenient mode lets this Gson instance accept malformed JSON when reading responses.
        Gson gson = new GsonBuilder().setLenient().create();
        //OkHttp
        OkHttpClient client= new OkHttpClient.Builder()
                .connectTimeout(connecttimeout, TimeUnit.SECONDS)
                .readTimeout(readtimeout, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();

        return new Retrofit.Builder()
                .baseUrl(ServerApiBase.resolveBaseUrl(baseurl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(client)
                .build();
    }
    public static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Log.i("LoggingInterceptor","inside intercept callback");
            Request request = chain.request();
            // With debug off, the request passes through untouched and no body is read.
            if(!Logger.debugEnabled) {
                return chain.proceed(request);
            }
            long t1 = System.nanoTime();
            String messageReq = String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers());
            // Only POST bodies are logged. Other methods log the URL and headers alone.
            if(request.method().compareToIgnoreCase("post")==0)
                messageReq = "\n" + messageReq + "\n" + bodyToString(request);
            Log.d("TAG", "request"  + "\n" + messageReq);

            Response response = chain.proceed(request);
            long t2 = System.nanoTime();
            String messageResp = String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers());
            // string() consumes the response stream, so the body can be read only once here.
            String bodyString = response.body().string();
            Log.d("TAG", "response only"+ "\n" + bodyString);
            Log.d("TAG", "response"  + "\n" + messageResp + "\n" + bodyString);



            // The response is rebuilt around the buffered string. Without this, Retrofit would
            // find the body already consumed and could not convert it.
            return response.newBuilder()
                    .body(ResponseBody.create(response.body().contentType(), bodyString))
                    .build();
        }
        /**
         * Writes the request body into an in-memory buffer and decodes it as UTF-8. If writing
         * fails, it returns a fixed placeholder instead of throwing.
         */
        public static String bodyToString(final Request request){
            try {
                final Request copy = request.newBuilder().build();
                final Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                return buffer.readUtf8();
            } catch (final IOException e) {
                return "did not work";
            }
        }
    }
    public interface API {
        @POST("/api_sim/login/test.php")
        Call<ServerResponse> login(@Body PostContent content);
        @GET("/api_sim/login/test.php")
        Call<ServerResponse> loginget();
        @POST("/api_sim/login/test.php")
        Call<String> logintest(@Body PostContent content);
    }
    public String  login(String id,String type) throws IOException {
        Log.i(TAG,"ServerAuthenticate login()");
        String ret = null;
        Gson gson = new Gson();
        UserAccount acc = new UserAccount(id,type);
        String content = gson.toJson(acc);
        PostContent postContent = new PostContent(content);
        Retrofit retrofit = getRetrofitWithTimeout(API_URL,5,10);
        API api = retrofit.create(API.class);
        Call<ServerResponse> call = api.login(postContent);
        try {
            // Runs the request synchronously. An IOException from the network propagates to the
            // caller because only runtime exceptions are caught below.
            retrofit2.Response<ServerResponse> r = call.execute();
            // body() is null for a non-2xx HTTP status, and login then returns null.
            ServerResponse re = r.body();
            if(re!=null) {
                if (re.respCode == 0) { //valid authentication
                    return re.accessToken;
                }
                // A non-zero code counts as failure: its message is logged and null is returned.
                Log.i(TAG,re.respMsg);
            }
        }
        catch(JsonSyntaxException te){
            Log.i(TAG,"JsonSyntaxException:"+te.getMessage());
        }
        catch(RuntimeException re2) {
            Log.i(TAG,"runtime Exeption:"+re2.getMessage());
        }

        return ret;
    }

}
