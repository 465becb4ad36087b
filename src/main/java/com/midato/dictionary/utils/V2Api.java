/*
 * Sends every call as a POST to one gateway URL with the action in the query string, attaching the
 * stored access token as X-Auth-Token, and routes replies by their code field: 0 goes to onOk,
 * anything else or an unreadable body to onFail. Token, refresh token and uid live in a private
 * SharedPreferences file that login and refresh write and clearAuth empties. On a 401 the first
 * caller runs one refresh and replays the request once with retried=true; a second 401 clears this
 * store and the SPUser login. Compat bridges turn results into synthetic OkHttp Responses.
 */
package com.midato.dictionary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midato.dictionary.view.sp.SPUser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * v2 网关统一入口。
 *   - 统一 POST 到 /v2/storm.php?action=xxx
 *   - JSON Body；登录态走请求头 X-Auth-Token
 *   - 响应统一 {code,msg,data}：code=0 成功，401=令牌无效
 *   - 401 时自动续期一次：refresh 续期 → 重试；仍不行才 clearAuth 登出
 *
 * 同时保持历史回调接口（postFormCompat / callCompat）做兼容桥接。
 */
public final class V2Api {

	private V2Api() {}

	// ===== 常量 =====
	public static final String BASE = "https://gateway.example/v2/storm.php";
	private static final String SP_FILE = "v2auth";
	private static final String KEY_TOKEN   = "v2_token";
	private static final String KEY_REFRESH = "v2_refresh";
	private static final String KEY_UID     = "v2_uid";
	private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

	// ===== 回调 =====
	public interface V2Callback {
		/** code=0 时调用，resp 为完整 JSON（data 在 resp.data） */
		void onOk(JSONObject resp);
		/** 失败（code!=0 / 网络错误），msg 为提示 */
		void onFail(JSONObject resp, String msg);
	}

	// ===== token 管理 =====
	private static SharedPreferences sp(Context ctx) {
		// The application context keeps the store the same whichever Context is passed; ctx must
		// be non-null.
		return ctx.getApplicationContext().getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
	}
	public static String token(Context ctx) { return sp(ctx).getString(KEY_TOKEN, ""); }
	public static String uid(Context ctx)   { return sp(ctx).getString(KEY_UID, ""); }
	/**
	 * Login is judged only by a non-empty access token; uid and refresh token are not checked.
	 */
	public static boolean isLogin(Context ctx) { return token(ctx).length() > 0; }

	/**
	 * Each value is written only when non-empty, so a reply missing refresh_token keeps the stored
	 * refresh token instead of erasing it.
	 */
	private static void savePair(Context ctx, String uid, String token, String refresh) {
		SharedPreferences.Editor e = sp(ctx).edit();
		if (token != null && token.length() > 0) e.putString(KEY_TOKEN, token);
		if (refresh != null && refresh.length() > 0) e.putString(KEY_REFRESH, refresh);
		if (uid != null && uid.length() > 0) e.putString(KEY_UID, uid);
		// apply updates the in-memory preferences at once, so the retry in exec reads the new
		// token immediately while the disk write finishes in the background.
		e.apply();
	}
	public static void clearAuth(Context ctx) {
		sp(ctx).edit().remove(KEY_TOKEN).remove(KEY_REFRESH).remove(KEY_UID).apply();
	}

	/**
	 * v2 会话判定失效 → 把旧登录的本地登录记录（SPUser）也清掉，
	 * 下次进页面显示未登录，需重新登录。
	 * 静默失败（不影响主流程）。
	 */
	private static void clearLegacyLogin(Context ctx) {
		// Exceptions are swallowed so session cleanup never breaks the callback path that called
		// it.
		try {
			SPUser.clearLoginUser(ctx.getApplicationContext());
			Log.w("V2Api", "会话已失效 → 已清掉本地登录记录（下次进页面显示未登录，需重新登录一次）");
		} catch (Exception e) {
			Log.w("V2Api", "清本地登录记录失败: " + e.getMessage());
		}
	}

	// ===== 内部 =====
	private interface ReqFactory {
		/**
		 * A fresh builder per attempt lets the retry after a refresh rebuild the same request with
		 * a new URL and the new token.
		 */
		Request.Builder newBuilder();
	}
	/**
	 * Shared across all requests; set under the class lock in exec so concurrent 401s start only
	 * one refresh, and cleared on every completion path of refreshToken.
	 */
	private static volatile boolean refreshing = false;
	private interface RefreshDone { void done(boolean ok); }

	/** 解析 {code,...} 响应；公开工具，调用方省掉重复解析 */
	public static int codeOf(String body) {
		// Returns -1 when the body fails to parse or parses to null, so it never throws.
		try { JSONObject o = JSON.parseObject(body); return o == null ? -1 : o.getIntValue("code"); }
		catch (Exception e) { return -1; }
	}
	/**
	 * Never returns null; a missing msg or bad body gives "".
	 */
	public static String msgOf(String body) {
		try {
			JSONObject o = JSON.parseObject(body);
			String m = o == null ? null : o.getString("msg");
			return m == null ? "" : m;
		} catch (Exception e) { return ""; }
	}

	/** 内部发请求（401 时续期并重试一次） */
	private static void send(Context ctx, final String action,
							 final JSONObject body, final V2Callback cb) {
		// Public paths start with retried=false, allowing one refresh-and-retry.
		send(ctx, action, body, cb, false);
	}
	private static void send(final Context ctx, final String action,
							 final JSONObject body, final V2Callback cb, final boolean retried) {
		// The body is serialised once, with null sent as "{}", and the factory reuses that string
		// so a retry sends identical content.
		final String bodyStr = (body == null ? new JSONObject() : body).toJSONString();
		exec(ctx, action, new ReqFactory() {
			@Override public Request.Builder newBuilder() {
				return new Request.Builder()
					.post(RequestBody.create(JSON_TYPE, bodyStr))
					.header("Content-Type", "application/json");
			}
		}, cb, retried);
	}

	/** 接口直传（multipart）。调用方传入 MultipartBody */
	public static void postMultipart(final Context ctx, final String action,
									 final MultipartBody body, final V2Callback cb) {
		postMultipart(ctx, action, body, cb, false);
	}
	private static void postMultipart(final Context ctx, final String action,
									  final MultipartBody body, final V2Callback cb, final boolean retried) {
		exec(ctx, action, new ReqFactory() {
			@Override public Request.Builder newBuilder() {
				return new Request.Builder().post(body);
			}
		}, cb, retried);
	}

	private static void exec(final Context ctx, final String action,
							 final ReqFactory reqFactory,
							 final V2Callback cb, final boolean retried) {
		// URL 级 cache-buster：附加时间戳避免拿到缓存结果
		String url = BASE + "?action=" + action + "&_t=" + System.currentTimeMillis();
		Request.Builder b = reqFactory.newBuilder().url(url);
		// The token is read per attempt, so a retry picks up the refreshed token; no header is
		// sent when logged out.
		String tk = token(ctx);
		if (tk.length() > 0) b.header("X-Auth-Token", tk);
		// enqueue is asynchronous, so both callbacks run on OkHttp's background threads, not the
		// main thread.
		HttpHelper.getClient().newCall(b.build()).enqueue(new Callback() {
			@Override public void onFailure(Call call, IOException e) {
				Log.w("V2Api", "网络失败 " + action + " " + e.getMessage());
				// A null resp marks a network failure, which refreshToken and the compat bridges
				// use to tell it apart from a server reply.
				if (cb != null) cb.onFail(null, "网络异常，请检查网络后重试");
			}
			@Override public void onResponse(Call call, Response resp) {
				String body = "";
				// The body is read fully before closing; a read error leaves "", which then
				// reaches onFail with a null resp below.
				try { if (resp.body() != null) body = resp.body().string(); }
				catch (Exception e) {
					Log.w("V2Api", "读取响应失败 " + action + " " + e.getMessage());
				} finally { resp.close(); }
				JSONObject obj;
				try { obj = JSON.parseObject(body); }
				catch (Exception e) {
					Log.w("V2Api", "响应解析失败 " + action + " " + e.getMessage());
					obj = null;
				}
				if (obj == null) {
					if (cb != null) cb.onFail(null, "服务返回异常");
					return;
				}
				int code = obj.getIntValue("code");
				if (code == 0) {
					if (cb != null) cb.onOk(obj); return;
				}
				if (code == 401) {
					// A 401 on the replay means the refreshed token was refused too, so both login
					// stores are cleared and no further retry is made.
					if (retried) {
						Log.w("V2Api", action + " 续期后仍 401 → 判定会话失效，停止重试");
						clearAuth(ctx);
						clearLegacyLogin(ctx);
						if (cb != null) cb.onFail(obj, obj.getString("msg"));
						return;
					}
					boolean start;
					// Test-and-set under the class lock: only the caller that flips refreshing
					// from false starts a refresh; others fall through to onFail with the 401 body
					// and are not replayed.
					synchronized (V2Api.class) { start = !refreshing; refreshing = true; }
					if (start) {
						final JSONObject fObj = obj;
						refreshToken(ctx, new RefreshDone() {
							@Override public void done(boolean ok) {
								// Replays the same action, factory and callback with retried=true
								// so another 401 ends the session instead of refreshing again.
								if (ok) exec(ctx, action, reqFactory, cb, true);
								else {
									// If the refresh cleared the token (no refresh token or a
									// server refusal) the SPUser login goes too; after a network
									// failure the token stays and only this call fails.
									if (!isLogin(ctx)) clearLegacyLogin(ctx);
									if (cb != null) cb.onFail(fObj, fObj.getString("msg"));
								}
							}
						});
						return;
					}
				}
				if (cb != null) cb.onFail(obj, obj.getString("msg"));
			}
		});
	}

	/** 续期：POST auth_refresh，以 retried=true 发送避免嵌套续期 */
	private static void refreshToken(final Context ctx, final RefreshDone done) {
		refreshing = true;
		String rt = sp(ctx).getString(KEY_REFRESH, "");
		// Without a refresh token nothing can be renewed, so auth is cleared and done(false) is
		// called right away on the current thread.
		if (rt.length() == 0) {
			refreshing = false;
			clearAuth(ctx);
			done.done(false);
			return;
		}
		JSONObject body = new JSONObject();
		body.put("refresh_token", rt);
		// retried=true makes a 401 on the refresh call itself fail through onFail rather than
		// start a nested refresh.
		send(ctx, "auth_refresh", body, new V2Callback() {
			@Override public void onOk(JSONObject resp) {
				JSONObject d = resp.getJSONObject("data");
				// A reply without data still counts as success, and the replay then uses the token
				// already stored.
				if (d != null) savePair(ctx, d.getString("uid"), d.getString("token"), d.getString("refresh_token"));
				refreshing = false;
				done.done(true);
			}
			@Override public void onFail(JSONObject resp, String msg) {
				refreshing = false;
				// 仅服务端拒绝续期时登出；网络失败（resp 为空）保留令牌
				if (resp != null) clearAuth(ctx);
				done.done(false);
			}
		}, /*retried=*/true);
	}

	// ===== 便捷方法 =====

	/** 通用 POST */
	public static void post(Context ctx, String action, JSONObject body, V2Callback cb) {
		send(ctx, action, body, cb);
	}

	/** 当前登录信息（user_info） */
	public static void me(Context ctx, V2Callback cb) { post(ctx, "user_info", new JSONObject(), cb); }

	/** POST auth_login；成功后 uid/token/refresh 自动写入 */
	public static void login(final Context ctx, String platform, String code, String inviteCode, final V2Callback cb) {
		JSONObject b = new JSONObject();
		b.put("channel", platform);
		b.put("code", code);
		// The invite code is sent as pid only when non-empty.
		if (inviteCode != null && inviteCode.length() > 0) b.put("pid", inviteCode);
		post(ctx, "auth_login", b, new V2Callback() {
			@Override public void onOk(JSONObject resp) {
				JSONObject d = resp.getJSONObject("data");
				// Even with code 0, a reply lacking a non-empty data.uid is reported through
				// onFail and nothing is saved.
				if (d == null || d.getString("uid") == null || d.getString("uid").length() == 0) {
					if (cb != null) cb.onFail(resp, "登录失败，请重试"); return;
				}
				// Tokens are stored before the caller's onOk runs, so isLogin already reflects the
				// new session there.
				savePair(ctx, d.getString("uid"), d.getString("token"), d.getString("refresh_token"));
				if (cb != null) cb.onOk(resp);
			}
			@Override public void onFail(JSONObject resp, String msg) { if (cb != null) cb.onFail(resp, msg); }
		});
	}

	/** 注销 + 清本地 token */
	public static void logout(final Context ctx) {
		// Local auth is cleared only after the call completes, so the logout request still carries
		// the token; it is cleared whether the server accepts, refuses or the network fails.
		post(ctx, "auth_logout", new JSONObject(), new V2Callback() {
			@Override public void onOk(JSONObject resp) { clearAuth(ctx); }
			@Override public void onFail(JSONObject resp, String msg) { clearAuth(ctx); }
		});
	}

	/**
	 * 下单：POST pay_create
	 * @param payChannel 支付渠道
	 * @param vipType    vip 类型
	 * @param productOrder pid，可为空
	 */
	public static void payCreate(final Context ctx, String payChannel, int vipType, String productOrder, final V2Callback cb) {
		JSONObject b = new JSONObject();
		b.put("channel", payChannel);
		b.put("vip_type", vipType);
		// pid is added only when productOrder is non-empty.
		if (productOrder != null && productOrder.length() > 0) b.put("pid", productOrder);
		post(ctx, "pay_create", b, cb);
	}

	// ===== 历史回调兼容桥接 =====

	/** 兼容 JSON Body → 回调收到合成 Response（body=完整 JSON 字符串） */
	public static void postFormCompat(Context ctx, String action, JSONObject body, final HttpCallback cb) {
		JSONObject b = body == null ? new JSONObject() : body;
		post(ctx, action, b, new V2Callback() {
			@Override public void onOk(JSONObject resp) { deliver(cb, resp.toJSONString(), true); }
			@Override public void onFail(JSONObject resp, String msg) {
				// Any server reply, error codes included, is delivered as a successful Response
				// with the full JSON, so legacy callers check code themselves; only null-resp
				// failures reach onFailure with the message.
				if (resp != null) deliver(cb, resp.toJSONString(), true);
				else deliver(cb, msg == null ? "网络异常" : msg, false);
			}
		});
	}

	/**
	 * 兼容历史 OkHttp 调用（FormBody）：
	 * 把表单参数转成 JSON 发送。
	 */
	public static void callCompatReq(Context ctx, String action, Request req, final Callback cb) {
		// 从 FormBody 抽参数转 JSON
		JSONObject body = new JSONObject();
		try {
			// Only FormBody fields are copied, in order, so a repeated name keeps its last value;
			// any other body type sends "{}".
			if (req != null && req.body() instanceof FormBody) {
				FormBody fb = (FormBody) req.body();
				for (int i = 0; i < fb.size(); i++) body.put(fb.name(i), fb.value(i));
			}
		} catch (Exception e) { Log.w("V2Api", "搬运参数失败 " + action + " " + e.getMessage()); }
		callCompat(ctx, action, body, cb);
	}

	/**
	 * Legacy callbacks get null for the Call, and exceptions they throw are logged and swallowed.
	 */
	private static void deliver(HttpCallback cb, String body, boolean ok) {
		if (cb == null) return;
		try {
			// An empty message is replaced with the default network-error text.
			if (!ok) cb.onFailure(null, new IOException(body == null || body.length() == 0 ? "网络异常，请检查网络" : body));
			else cb.onResponse(null, syntheticResponse(body));
		} catch (Exception e) { Log.e("V2Api", "回调处理异常: " + e.getMessage()); }
	}

	/** 兼容 OkHttp Callback：回调收到合成 Response（body=完整 JSON 字符串） */
	public static void callCompat(Context ctx, String action, JSONObject body, final Callback cb) {
		post(ctx, action, body == null ? new JSONObject() : body, new V2Callback() {
			@Override public void onOk(JSONObject resp) { deliverCall(cb, resp.toJSONString(), true); }
			@Override public void onFail(JSONObject resp, String msg) {
				if (resp != null) deliverCall(cb, resp.toJSONString(), true);
				else deliverCall(cb, msg == null ? "网络异常" : msg, false);
			}
		});
	}

	/**
	 * Same delivery rules as deliver, for plain OkHttp Callbacks.
	 */
	private static void deliverCall(Callback cb, String body, boolean ok) {
		if (cb == null) return;
		try {
			if (!ok) cb.onFailure(null, new IOException(body == null || body.length() == 0 ? "网络异常，请检查网络" : body));
			else cb.onResponse(null, syntheticResponse(body));
		} catch (Exception e) { Log.e("V2Api", "回调处理异常: " + e.getMessage()); }
	}

	private static Response syntheticResponse(String json) {
		// The Response is always status 200 for a request to BASE, and a null body becomes "{}".
		Request req = new Request.Builder().url(BASE).build();
		return new Response.Builder()
			.request(req)
			.protocol(Protocol.HTTP_1_1)
			.code(200).message("OK")
			.body(ResponseBody.create(JSON_TYPE, json == null ? "{}" : json))
			.build();
	}
}
