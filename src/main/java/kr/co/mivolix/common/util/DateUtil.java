package kr.co.mivolix.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * <pre>
 * 
 * Desc : 날짜 처리 - Date handling
 * </pre>
 *
 */
@Component
public class DateUtil {

	/**
	 * 현재 시간<br>
	 * Method logic returns the current time in the given format
	 * @param format 날짜 형식
	 */
	public String currentTime(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * 날짜 비교<br>
	 * Method logic returns true when the date that the string starts with is the given days or more before today
	 * @param date 날짜 문자열
	 * @param format 날짜 형식
	 * @param day 기준 일수
	 * @throws ParseException
	 */
	public boolean compareDate(String date, String format, int day) throws ParseException {
		String head = date.length() > format.length() ? date.substring(0, format.length()) : date;
		LocalDate target = new SimpleDateFormat(format).parse(head).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return !target.isAfter(LocalDate.now().minusDays(day));
	}
}
