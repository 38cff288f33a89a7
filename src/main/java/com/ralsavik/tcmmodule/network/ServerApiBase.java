/*
 * Base for the Retrofit server clients: it builds OkHttp-backed Retrofit instances whose host a
 * system property can redirect, and it adds an interceptor that attaches the stored access token
 * to each request. When debug logging is on, or a subclass asks for string responses, the
 * interceptor reads the whole reply body, keeps it in responseBodyString and hands Retrofit a
 * fresh copy. executeApiGetRespString later returns that kept copy. executeApi and
 * executeApiGetRespString run calls synchronously on the calling thread and turn parse and runtime
 * failures into null. The interceptor reads the token field at request time, so setToken only
 * needs to happen before the requests that need it.
 */
package com.ralsavik.tcmmodule.network;

import okhttp3.Headers;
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

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

public class ServerApiBase {

    public static final String TAG = ServerAuthenticate.class.getSimpleName();

    public static final String API_URL = "https://203.0.113.2:5000";

    /**
     * The setting that points every server address at another host: the system property
     * "tcm.server" as host:port (for example 127.0.0.1:8080). Unset, the addresses stay as written.
     */
    public static final String SERVER_PROPERTY = "tcm.server";

    /**
     * HeaderInterceptor reads this on each request, so a token set after the Retrofit was built
     * still applies; a null or empty token means no Authorization header is sent.
     */
    protected String accessToken;

    /** The base URL with its scheme, host and port replaced by the setting's, its path kept. */
    public static String resolveBaseUrl(String base) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return base;
        }
        // The regex matches a lowercase scheme and everything up to the next slash. For example,
        // base https on h:8080 with path /app/ and setting s:9000 gives http on s:9000 with path
        // /app/. The scheme always becomes plain http, and a base with an uppercase scheme comes
        // back unchanged.
        return base.replaceFirst("^[a-z]+://[^/]+", "http://" + server);
    }

	public void setToken(String jwtAccessToken) {
		this.accessToken = jwtAccessToken;
	}

    protected Retrofit getRetrofitWithTimeout(String base, int connectTimeout, int readTimeout, boolean useGson) {
        // A new OkHttpClient is built on each call, with timeouts in seconds. The interceptor is
        // bound to this instance, so it sees later setToken calls.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .build();
        Retrofit retrofit;
        // Converter order matters, because Retrofit uses the first factory that accepts a type and
        // Gson accepts any type. With useGson, even String results go through the lenient Gson
        // instance. Without it, only String, primitive and boxed types can be converted.
        if (useGson)
            retrofit = new Retrofit.Builder()
                .baseUrl(resolveBaseUrl(base))
                    .addConverterFactory(GsonConverterFactory.create((new GsonBuilder()).setLenient().disableHtmlEscaping().create()))
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(client)
                .build();
        else
            retrofit = new Retrofit.Builder()
                    .baseUrl(resolveBaseUrl(base))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(client)
                    .build();
        return retrofit;
    }

    /*
    	To override function that return response from server in String.
     */
    protected boolean returnResponseInString() {
        return false;
    }

	/**
	 * Holds the most recent reply body captured by the interceptor for this instance, not one body
	 * per call.
	 */
	private String responseBodyString;
	public void setResponseString(String responseBodyString)
	{
		this.responseBodyString = responseBodyString;
	}

    public <T extends ResponseBasic> T executeApi(Call<T> call) throws IOException {
        ResponseBasic resp = null;
        try {
            // This is a blocking execute. A non-2xx reply has a null body, so the method returns
            // null; an IOException from the network propagates to the caller.
            resp = call.execute().body();
            if(resp!=null)
                return (T) resp;
        } catch (JsonSyntaxException e) {
            Logger.logDebug("JsonSyntaxException:" + e.getMessage());
        }
        catch(RuntimeException e) {
            Logger.logDebug("runtime Exeption:" + e.getMessage());
        }
        return null;
    }

    /**
     * Executes the call so that the interceptor runs. The returned text is responseBodyString,
     * which is only fresh if debug logging or returnResponseInString made the interceptor store
     * it.
     */
    public <T extends ResponseBasic> String executeApiGetRespString(Call<T> call) throws IOException{
        ResponseBasic resp = null;
        try {
            resp = call.execute().body();
            if(resp!=null)
                return responseBodyString;
        } catch (JsonSyntaxException e) {
            Logger.logDebug("JsonSyntaxException:" + e.getMessage());
        }
        catch(RuntimeException e) {
            Logger.logDebug("runtime Exeption:" + e.getMessage());
        }
        return null;
    }

    public class HeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The header value is "Token " plus the token, and header() replaces any Authorization
            // header already on the request.
            if(accessToken != null && accessToken.length()>0)
                request = request.newBuilder().header("Authorization", "Token " + accessToken).build();

            if (Logger.debugEnabled) {

                long t1 = System.nanoTime();
                Headers requestHeaders = request.headers();
                if (requestHeaders.get("Authorization") != null) {
                    // keep the access token out of the log
                    requestHeaders = requestHeaders.newBuilder().set("Authorization", "Token ***").build();
                }
                String debugMsg = String.format("Sending request %s on %s%n%s",
                        request.url(), chain.connection(), requestHeaders);

                // For POST requests, the body text from bodyToString is appended to the log
                // message.
                if(request.method().compareToIgnoreCase("post")==0) {
                    debugMsg = "\n" + debugMsg + "\n" + bodyToString(request);
                }
                Log.i("ServerApiBase Request", debugMsg);

                Response response = chain.proceed(request);

                long t2 = System.nanoTime();
                String debugMsgResponse = String.format("Received response for %s in %.1fms%n%s",
                        response.request().url(), (t2 - t1) / 1e6d, response.headers());


                // string() consumes the body stream, so the response is rebuilt below with a new
                // body holding the same text and content type; returning the original response
                // would leave Retrofit nothing to read.
                String body = response.body().string();
                setResponseString(body);
                Log.i("ServerApiBase response", debugMsgResponse + "\n" + body);
                return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), body))
                        .build();

            }
            else if(returnResponseInString()) {
                Response response = chain.proceed(request);
                String body = response.body().string();
                setResponseString(body);
                return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), responseBodyString))
                        .build();
            }

            // With no logging and no capture, the response passes through untouched.
            return chain.proceed(request);
        }

        public String bodyToString(Request request) {
            try {
                // Writes the body into an okio Buffer and decodes it as UTF-8; an IOException
                // yields a fixed placeholder text instead of failing the request.
                Request copy = request.newBuilder().build();
                Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                return buffer.readUtf8();
            } catch (IOException e) {
                return "bodyToString did not work";
            }
        }
    }

    //custom converter to read the raw response string from the server
    public class ToStringConverterFactory extends Converter.Factory {
        /**
         * Both converters handle only String and return null for any other type, which makes
         * Retrofit try the next registered factory.
         */
        private final MediaType MEDIA_TYPE = MediaType.parse("text/plain");

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (String.class.equals(type)) {
                return new Converter<ResponseBody, String>() {
                    @Override
                    public String convert(ResponseBody value) throws IOException {
                        return value.string();
                    }
                };
            }
            return null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            if (String.class.equals(type)) {
                return new Converter<String, RequestBody>() {
                    @Override
                    public RequestBody convert(String value) {
                        // Outgoing String bodies are sent with the text/plain media type.
                        return RequestBody.create(MEDIA_TYPE, value);
                    }
                };
            }

            return null;
        }
    }
}
