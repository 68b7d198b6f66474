package com.pelverio.util;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;
import java.util.TimeZone;

/***
 * 农历计算,日期按北京时间(GMT+8)取日,农历与节气由 cn.6tail lunar 库计算
 */
public class LunarCal {
	private Solar solar;
	private Lunar lunar;

	/****
	 * @param millis
	 *            时间(毫秒),取其在 GMT+8 的那一天
	 */
	public LunarCal(long millis) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		calendar.setTimeInMillis(millis);
		solar = Solar.fromYmd(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
		lunar = solar.getLunar();
	}

	/****
	 * 农历的月和日,月不带"月"字(正, 二 … 冬, 腊, 闰月为 闰六),日为 初一 … 三十
	 */
	public String[] getLunarString() {
		return new String[] { lunar.getMonthInChinese(), lunar.getDayInChinese() };
	}

	/****
	 * 农历月,不带"月"字
	 */
	public String getLunarMonthString() {
		return lunar.getMonthInChinese();
	}

	/****
	 * 当天的节气名(立春 … 大寒),当天不是节气时返回""
	 */
	public String getTermString() {
		return lunar.getJieQi();
	}

	/****
	 * 标题行,如 "2026年12月15日 农历冬月初七"
	 */
	public String getHeadDayString() {
		return solar.getYear() + "年" + solar.getMonth() + "月" + solar.getDay()
				+ "日 农历" + lunar.getMonthInChinese() + "月"
				+ lunar.getDayInChinese();
	}
}
