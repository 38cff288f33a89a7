/*
 * Base for API calls that carry an access token. setToken stores the token, and HeaderInterceptor
 * adds it to every request sent through a client from getRetrofitWithTimeout. In debug mode, or
 * when a subclass makes returnResponseInString return true, the interceptor also saves the raw
 * response text in responseBodyString. executeApiGetRespString then returns that saved text after
 * a successful decode. executeApi and executeApiGetRespString run a call synchronously and turn
 * parse or runtime errors into null. accessToken and responseBodyString are instance fields, so
 * one instance's saved text always belongs to the latest response it buffered.
 */
package com.ralsavik.tcmmodule.network;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

public class ServerUploadPhoto {
    /**
     * Handles only String in both directions and returns null for any other type, which tells
     * Retrofit to try the next factory.
     */
    public class ToStringConverterFactory extends Converter.Factory {
        /**
         * Media type given to every String request body this factory creates.
         */
        private final MediaType MEDIA_TYPE = MediaType.parse("text/plain");

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                              Annotation[] annotations,
                                              Retrofit retrofit) {
            if (String.class.equals(type)) {
                return new Converter<ResponseBody, String>() {
                    @Override
                    public String convert(ResponseBody value) throws IOException {
                        // Reads the whole response body as text.
                        return value.string();
                    }
                };
            }
            return null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                              Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations,
                                                              Retrofit retrofit) {
            if (String.class.equals(type)) {
                return new Converter<String, RequestBody>() {
                    @Override
                    public RequestBody convert(String value)  {
                        // Wraps the string as a text/plain request body.
                        return RequestBody.create(MEDIA_TYPE, value);
                    }
                };
            }
            return null;
        }
    }
    public static final String TAG = ServerAuthenticate.class.getSimpleName();
    /**
     * Filled only by the interceptor's buffering branches and read by executeApiGetRespString; if
     * a later response skips buffering, the field keeps its previous value.
     */
    private String responseBodyString;
    /**
     * Read on every intercepted request, so a setToken call made after the client is built still
     * affects later calls.
     */
    private String accessToken;

    public void setToken(String token){
        accessToken = token;
    }
    /**
     * Non-static inner class, so it can read accessToken and write responseBodyString on the
     * enclosing instance.
     */
    public class HeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {


            Request original = chain.request();

            // Request customization: add request headers
            if(accessToken!=null&&accessToken.length()>0) {
                // header() replaces any Authorization value already present, and the header is
                // added only for a non-null, non-empty token.
                Request.Builder requestBuilder = original.newBuilder()
                        .header("Authorization", "Token " + accessToken);
                original= requestBuilder.build();
            }


            // The debug branch also saves the body, so capture works in debug mode even when
            // returnResponseInString is false.
            if(Logger.debugEnabled) {

                long t1 = System.nanoTime();
                String messageReq = String.format("Sending request %s on %s%n%s",
                        original.url(), chain.connection(), original.headers());
                if (original.method().compareToIgnoreCase("post") == 0)
                    messageReq = "\n" + messageReq + "\n" + bodyToString(original);
                Log.d("TAG", "request" + "\n" + messageReq);

                Response response = chain.proceed(original);
                long t2 = System.nanoTime();
                String messageResp = String.format("Received response for %s in %.1fms%n%s",
                        response.request().url(), (t2 - t1) / 1e6d, response.headers());
                // string() consumes the body, so the response returned below carries a rebuilt
                // body made from this text.
                String bodyString = response.body().string();
                setResponseString(bodyString);
                Log.d("ServerApiBase", "response" + "\n" + messageResp + "\n" + bodyString);


                // Customize or return the response
                return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), bodyString))
                        .build();
            }
            else if(returnResponseInString()){
                // Captures the body without logging when the subclass hook asks for raw text.
                Response response = chain.proceed(original);
                String bodyString = response.body().string();
                setResponseString(bodyString);
                return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), responseBodyString))
                        .build();
            }
            // Passes the response through unread, leaving responseBodyString untouched.
            return chain.proceed(original);
        }

        /**
         * Same UTF-8 body dump as in ServerAuthenticate, with its own placeholder text on
         * IOException.
         */
        public String bodyToString(final Request request){
            try {
                final Request copy = request.newBuilder().build();
                final Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                return buffer.readUtf8();
            } catch (final IOException e) {
                return "bodyToString did not work";
            }
        }
    }
    /**
     * Hook that subclasses override to true so the interceptor buffers every response body.
     */
    protected boolean returnResponseInString(){
        return false;
    }
    /**
     * The returnstring flag only picks converters and does not control body capture. When true, a
     * lenient Gson with HTML escaping turned off, so characters such as < and = are written as
     * they are, comes before the scalars converter. When false, only the scalars converter is
     * registered.
     */
    protected Retrofit getRetrofitWithTimeout(String baseurl, int connecttimeout, int readtimeout,boolean returnstring ){

        //OkHttp
        OkHttpClient client= new OkHttpClient.Builder()
                .connectTimeout(connecttimeout, TimeUnit.SECONDS)
                .readTimeout(readtimeout, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .build();

        Retrofit retrofit;
        if(returnstring) {
            Gson gson = new GsonBuilder().setLenient().disableHtmlEscaping().create();

            retrofit = new Retrofit.Builder()
                    .baseUrl(ServerApiBase.resolveBaseUrl(baseurl))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(client)
                    .build();
        }
        else {
            retrofit = new Retrofit.Builder()
                    .baseUrl(ServerApiBase.resolveBaseUrl(baseurl))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(client)
                    .build();
        }

        return retrofit;
    }
    public void  setResponseString(String str){
        responseBodyString = str;
    }
    /**
     * Blocks on execute(), then returns the decoded body, or null when the body is missing or
     * decoding throws a runtime error; network IOExceptions reach the caller.
     */
    public  <T extends ResponseBasic> T executeApi( Call<T> call) throws IOException {


        try {
            retrofit2.Response<T> r = call.execute();
            T re = r.body();
            if(re!=null) {
                return re;

            }

        }
        catch(JsonSyntaxException te){
            Logger.logDebug("JsonSyntaxException:"+te.getMessage());
        }
        catch(RuntimeException re2) {
            Logger.logDebug("runtime Exeption:"+re2.getMessage());
        }

        return null;
    }
    /**
     * Like executeApi, but a successful decode returns the raw text the interceptor saved, which
     * is null or out of date unless buffering was on for this response.
     */
    public  <T extends ResponseBasic> String executeApiGetRespString( Call<T> call) throws IOException {

        String ret = null;
        try {
            retrofit2.Response<T> r = call.execute();
            T re = r.body();
            if(re!=null) {
                return responseBodyString;

            }

        }
        catch(JsonSyntaxException te){
            Logger.logDebug("JsonSyntaxException:"+te.getMessage());
        }
        catch(RuntimeException re2) {
            Logger.logDebug("runtime Exeption:"+re2.getMessage());
        }

        return ret;
    }

}
