package com.pelverio.util;

/***
 * 全局常量:新闻分类的用户行为名与未读数
 */
public class Constant {
	/**
	 * 每个新闻分类图标上显示的未读数,下标与 news_title 的顺序一致。非 0 时显示角标,点击该分类后清零。
	 */
	public static int[] counts = new int[8];

	/**
	 * 点击新闻分类时由 UserActionUtil.saveUserAction 记录的行为名,顺序与 news_title 一致:
	 * 热点, 社会, 娱乐, 体育, 科技, 军事, 健康, 生活
	 */
	public static final String[] news = { "news_hot", "news_society",
			"news_entertainment", "news_sports", "news_tech", "news_military",
			"news_health", "news_life" };
}
