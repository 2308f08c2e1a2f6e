/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

import java.util.concurrent.ThreadLocalRandom;

public class NumberUtils {

    /**
     * Counts below 10000 as they are; from 10000 on in units of 万 with one decimal, rounded down:
     * 12345 gives "1.2万".
     */
    public static String getCountString(long count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return (count / 10000) + "." + (count % 10000 / 1000) + "万";
    }

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomNum(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
