package com.pelverio.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 服务器接口
 * 每个应答为 JSON {"type":1,"result":…}, type 不为 1 表示失败。
 * 接口方法无网络时返回 "NET_Err", 请求失败时返回 "NET_Fail"。
 */
public class WebServerUtil {
	private static final String Tag = "WebServerUtil";
	/**
	 * 服务器地址
	 */
	public static final String ServerUrl = "http://api.example/API/";
	private Context mContext;

	public WebServerUtil(Context context) {
		mContext = context;
	}

	/****
	 * 网络是否连接
	 */
	public boolean isNetworkConnected() {
		return CommonUtil.isNetworkConnected(mContext);
	}

	/****
	 * GET 请求
	 *
	 * @param url
	 * @return 应答内容, 失败时为 null
	 */
	public String WebRequest(String url) {
		HttpURLConnection conn = WebConnection(url);
		if (conn == null)
			return null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			is.close();
			return os.toString("utf-8");
		} catch (IOException e) {
			CommonUtil.log(Tag, e.getMessage());
			return null;
		} finally {
			conn.disconnect();
		}
	}

	/****
	 * 打开下载连接
	 *
	 * @param url
	 * @return HttpURLConnection
	 */
	public HttpURLConnection WebConnection(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(EncodeUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			return conn;
		} catch (IOException e) {
			CommonUtil.log(Tag, e.getMessage());
			return null;
		}
	}

	/****
	 * 最新版本
	 *
	 * @return "版本,下载链接"
	 */
	public String GetLatestVersion() {
		return GetResult("GetLatestVersion", null);
	}

	/****
	 * 首页新闻列表(热点, type 8)
	 *
	 * @param page
	 *            页数
	 * @param pagenum
	 *            每页条数
	 * @return 新闻数组(ID, Title, Source, CreateTime)
	 */
	public String GetNewsList(int page, int pagenum) {
		return GetResult("GetNewsList?version=2&type=8&page=" + page + "&pagenum=" + pagenum, "list");
	}

	/****
	 * 新闻详情
	 *
	 * @param id
	 * @return 新闻(Title, Source, CreateTime, Content)
	 */
	public String GetNews(int id) {
		return GetResult("GetNews?id=" + id, null);
	}

	/****
	 * 城市天气
	 *
	 * @param city
	 *            城市名(原文或已 URL 编码)
	 * @return currentCity 与 weather_data
	 */
	public String GetWeather(String city) {
		return GetResult("GetWeather?city=" + city, null);
	}

	/****
	 * 提交用户反馈
	 *
	 * @param message
	 * @return 成功时为 "1"
	 */
	public String AddUserMessage(String message) {
		return GetResult("AddUserMessage.php?message=" + Encode(message), null);
	}

	/****
	 * 提交异常报告
	 *
	 * @return 成功时为 "1"
	 */
	public String AddException(String release, String sdk, String model, String version, String trace) {
		return GetResult("AddException.php?release=" + Encode(release) + "&sdk=" + Encode(sdk) + "&model="
				+ Encode(model) + "&version=" + Encode(version) + "&trace=" + Encode(trace), null);
	}

	/****
	 * 请求接口
	 *
	 * @param path
	 *            接口路径与参数
	 * @param key
	 *            取 result 中的这一项, null 时取整个 result
	 */
	private String GetResult(String path, String key) {
		if (!isNetworkConnected())
			return "NET_Err";
		String response = WebRequest(ServerUrl + path);
		if (response == null)
			return "NET_Fail";
		try {
			JSONObject object = new JSONObject(response);
			if (object.getInt("type") != 1)
				return "NET_Fail";
			if (key == null)
				return object.get("result").toString();
			return object.getJSONObject("result").get(key).toString();
		} catch (JSONException e) {
			CommonUtil.log(Tag, e.getMessage());
			return "NET_Fail";
		}
	}

	/****
	 * 参数值按 UTF-8 做 URL 编码
	 */
	private static String Encode(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/****
	 * 将 URL 中不能直接发送的字符(非 ASCII, 空格, 引号, 大括号等)按 UTF-8 编码为 %XX, 其余 ASCII 与已有的 %XX 保持不变
	 */
	private static String EncodeUrl(String url) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("utf-8")) {
			int c = b & 0xff;
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) == -1) {
				sb.append((char) c);
			} else {
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}
}
