/*
 * Holds one shared OkHttpClient for the app and a fire-and-forget GET helper built on it. Every
 * call on this client passes through two application interceptors in the order they were added.
 * SecurityInterceptor first rewrites any request whose URL contains "_a.php", adding timestamp,
 * packageName, appSignature and a sign computed by SecurityHelper over the readable parameters.
 * RetryInterceptor then sends that already-signed request up to three times, so each attempt
 * carries the same timestamp and sign. appContext stays null until init runs, and without it
 * appSignature is left empty.
 */
package com.midato.dictionary.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class HttpHelper {
    
    private static final String TAG = "HttpHelper";
    /**
     * The timeouts apply per phase: 15 s to connect and 20 s each for reading and writing.
     * retryOnConnectionFailure is OkHttp's own connection-level retry and works below
     * RetryInterceptor, so one attempt counted there may already include a silent reconnect.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)  // 启用自动重试连接失败
            .addInterceptor(new SecurityInterceptor())  // 添加安全拦截器
            .addInterceptor(new RetryInterceptor())  // 添加重试拦截器
            .build();
    private static Context appContext;  // 应用上下文，用于获取包名和签名
    
    /**
     * 初始化HttpHelper，需要在Application或首次使用前调用
     * @param context 应用上下文
     */
    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so passing an Activity does
        // not pin it in this static field.
        appContext = context.getApplicationContext();
    }
    
    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * The request passes through both interceptors, and the callback runs on OkHttp's dispatcher
     * thread, not the main thread.
     */
    public static void get(String url, Callback callback) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url).get();
        getClient().newCall(requestBuilder.build()).enqueue(callback);
    }
    
    /**
     * 安全拦截器：自动为*_a.php文件添加签名和包名信息
     */
    private static class SecurityInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // url is the full string with its query, and the check below matches "_a.php" anywhere
            // in it. For example, "AppShici31_a.php?x=1" is signed, while "duilian.json" is passed
            // on untouched.
            String url = originalRequest.url().toString();

            // 检查URL是否包含_a.php（排除_a，但包括_a.php）
            if (!url.contains("_a.php")) {
                return chain.proceed(originalRequest);
            }
            
            // 生成时间戳
            String timestamp = SecurityHelper.getTimestamp();
            
            // 获取签名
            String appSignature = appContext != null ? SecurityHelper.getAppSignature(appContext) : "";
            
            // 构建新的请求（避免重复添加签名）
            Request newRequest;
            // Collects every name and value that goes into the sign; because this is a map, each
            // name keeps only one value.
            Map<String, String> params = new HashMap<>();
            MultipartBody multipartBody = null;
            boolean isMultipart = false;
            
            // Only GET query values and POST form or multipart fields are read. Other methods and
            // other POST bodies get a sign computed but are forwarded unchanged.
            if ("GET".equals(originalRequest.method())) {
                // GET请求：从URL提取参数
                HttpUrl originalUrl = originalRequest.url();
                // queryParameter returns only the first value of a repeated name, so "?a=1&a=2"
                // contributes a=1, and the rebuild below replaces both occurrences with that
                // single a=1.
                for (String paramName : originalUrl.queryParameterNames()) {
                    String paramValue = originalUrl.queryParameter(paramName);
                    if (paramValue != null) {
                        params.put(paramName, paramValue);
                    }
                }
            } else if ("POST".equals(originalRequest.method())) {
                // POST请求：从FormBody或MultipartBody提取参数
                RequestBody body = originalRequest.body();
                if (body instanceof FormBody) {
                    FormBody formBody = (FormBody) body;
                    for (int i = 0; i < formBody.size(); i++) {
                        // A repeated form name keeps its last value in the map, and the rebuilt
                        // form body further down carries only that one.
                        params.put(formBody.name(i), formBody.value(i));
                    }
                } else if (body instanceof MultipartBody) {
                    // 处理MultipartBody（文件上传）
                    multipartBody = (MultipartBody) body;
                    // 遍历Parts获取普通字段值
                    for (MultipartBody.Part part : multipartBody.parts()) {
                        String contentDisposition = part.headers().get("Content-Disposition");
                        
                        if (contentDisposition != null) {
                            // Only named parts without a filename are read, so file contents never
                            // go into the sign. A part that cannot be written to the buffer is
                            // logged and left out of the sign, but it is still sent, because every
                            // original part is copied below.
                            String fieldName = extractNameFromDisposition(contentDisposition);
                            // 确保这是一个普通字段（没有filename）
                            if (fieldName != null && !hasFilenameInDisposition(contentDisposition)) {
                                RequestBody partBody = part.body();
                                // 读取字段值（普通字段都很小，安全读取）
                                try {
                                    Buffer buffer = new Buffer();
                                    partBody.writeTo(buffer);
                                    String fieldValue = buffer.readUtf8();
                                    params.put(fieldName, fieldValue);
                                } catch (Exception e) {
                                    Log.w(TAG, "读取MultipartBody字段失败: " + fieldName, e);
                                }
                            }
                        }
                    }
                    // This flag is set whenever the body was multipart, even if no field could be
                    // read, and it selects the multipart rebuild below.
                    isMultipart = true;
                }
            }
            
            // 添加固定参数（覆盖同名参数，确保与签名时一致）
            params.put("timestamp", timestamp);
            params.put("packageName", SecurityHelper.getPackageName(appContext));
            params.put("appSignature", appSignature);

            // The sign is computed before "sign" itself is put in the map, so it covers every
            // other parameter, including the three fixed ones, but not itself.
            String sign = SecurityHelper.generateSign(params, timestamp);
            params.put("sign", sign);
            
            // 根据请求类型重建请求
            if ("GET".equals(originalRequest.method())) {
                // GET请求：将参数添加到URL
                HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder();
                // HashMap order is unspecified, so the rebuilt query's parameter order can differ
                // from the original. Every name, including the original ones, is removed and then
                // re-added with the value that was signed.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // 先移除已存在的参数（避免重复）
                    urlBuilder.removeAllQueryParameters(entry.getKey());
                    // 添加参数
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
                newRequest = originalRequest.newBuilder()
                        .url(urlBuilder.build())
                        .build();
            } else if ("POST".equals(originalRequest.method()) && isMultipart && multipartBody != null) {
                // MultipartBody请求：重新构建MultipartBody
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                
                // 添加原始的所有Parts（包括文件和字段）
                for (MultipartBody.Part part : multipartBody.parts()) {
                    // Parts are copied as they are, file parts included, and the four security
                    // fields are appended after them.
                    multipartBuilder.addPart(part);
                }
                
                // 添加安全参数
                multipartBuilder.addFormDataPart("timestamp", timestamp);
                multipartBuilder.addFormDataPart("packageName", SecurityHelper.getPackageName(appContext));
                multipartBuilder.addFormDataPart("appSignature", appSignature);
                multipartBuilder.addFormDataPart("sign", sign);

                newRequest = originalRequest.newBuilder()
                        .post(multipartBuilder.build())
                        .build();
            } else if ("POST".equals(originalRequest.method()) && originalRequest.body() instanceof FormBody) {
                // POST请求：将参数添加到FormBody
                FormBody.Builder formBuilder = new FormBody.Builder();
                // The whole map, including sign, becomes the new form body in place of the
                // original fields.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                }
                newRequest = originalRequest.newBuilder()
                        .post(formBuilder.build())
                        .build();
            } else {
                // 其他请求方法，不处理
                newRequest = originalRequest;
            }
            
            // 记录日志（不记录敏感信息）
            Log.d(TAG, "安全签名已添加: " + url + " (multipart=" + isMultipart + ")");

            
            // The rewritten request continues to RetryInterceptor, which resends it without
            // signing it again.
            return chain.proceed(newRequest);
        }
        
        /**
         * 从Content-Disposition头中提取字段名
         * 例如: form-data; name="file"; filename="image.jpg" -> "file"
         */
        private String extractNameFromDisposition(String contentDisposition) {
            // 匹配 name="..." 或 name=...
            Pattern pattern = Pattern.compile("name=\"?([^\"]+)\"?");
            // find() stops at the first "name=", so in the example above the one inside filename=
            // is never reached; the quotes around the value are optional in the pattern.
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        }
        
        /**
         * 检查Content-Disposition中是否有filename（判断是否为文件字段）
         */
        private boolean hasFilenameInDisposition(String contentDisposition) {
            // Both the plain filename= form and the extended filename*= form mark a file part.
            return contentDisposition.contains("filename=") || contentDisposition.contains("filename*=");
        }
    }

    /**
     * 重试拦截器：失败时自动重试
     */
    private static class RetryInterceptor implements Interceptor {
        /**
         * Counts attempts in total, not extra tries, so each call is sent at most three times.
         */
        private static final int MAX_RETRY_COUNT = 3;
        private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = null;
            IOException exception = null;

            // Example: responses of 500, 500 and then 200 return the third, and the first two are
            // closed on the following pass. A POST body, including a multipart upload, is sent
            // again on each attempt.
            for (int i = 0; i < MAX_RETRY_COUNT; i++) {
                try {
                    if (response != null) {
                        // The last error response is closed before the call asks again.
                        response.close();
                    }
                    response = chain.proceed(request);
                    if (response.isSuccessful()) {
                        return response;
                    }
                } catch (IOException e) {
                    // Dropping the reference means a response closed at the top of this pass is
                    // neither closed again nor returned.
                    response = null;
                    exception = e;
                }
            }

            // After three attempts, the last attempt's response, even an error one, is returned;
            // if it failed, its exception is thrown.
            if (response != null) {
                return response;
            }

            if (exception != null) {
                throw exception;
            }

            return chain.proceed(request);
        }
    }
}
