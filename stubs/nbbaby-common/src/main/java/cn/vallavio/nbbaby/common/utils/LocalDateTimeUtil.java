/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class LocalDateTimeUtil {

    /**
     * The last moment of the day.
     */
    public static LocalDateTime maxLocalDateTimeParse(LocalDate date) {
        return date.atTime(LocalTime.MAX);
    }
}
