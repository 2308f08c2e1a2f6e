/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

/**
 * A timeline is "P<d>", day d of a pregnancy (from 0), or "B<d>", day d of a baby's life (from 0);
 * anything else, such as a blank timeline while preparing for pregnancy, has no display name.
 * Level-2 stages: pregnancy week d / 7 + 1 (pregFmt with "<w>周"); a baby's week d / 7 below day 56
 * (weekFmt), then "2 months" below day 90, month d / 30 below day 360, then year d / 360.
 */
public class BabyTimelineExt {

    private static final String[] DEFAULT_FORMATS = {"孕%s", "%d周", "2月", "%s月", "%s岁"};

    private String displayTimeLine;

    public void calDisplayTimeLine(String timeline, String pregFmt, String weekFmt, String twoMonth, String monthFmt,
        String yearFmt) {
        displayTimeLine = display(timeline, 0, pregFmt, weekFmt, twoMonth, monthFmt, yearFmt);
    }

    public String getDisplayTimeLine() {
        return displayTimeLine;
    }

    /**
     * true when the timeline's day starts a level-2 stage other than the day before's.
     */
    public static boolean isFirstDayOfNewLevel2Stage(String timeline) {
        String today = display(timeline, 0, DEFAULT_FORMATS);
        String yesterday = display(timeline, 1, DEFAULT_FORMATS);
        return today != null && yesterday != null && !today.equals(yesterday);
    }

    private static String display(String timeline, int daysBack, String... formats) {
        if (timeline == null || !timeline.matches("[PB]\\d+")) {
            return null;
        }
        int day = Integer.parseInt(timeline.substring(1)) - daysBack;
        if (day < 0) {
            return null;
        }
        if (timeline.charAt(0) == 'P') {
            return String.format(formats[0], (day / 7 + 1) + "周");
        }
        if (day < 56) {
            return String.format(formats[1], day / 7);
        }
        if (day < 90) {
            return formats[2];
        }
        return day < 360 ? String.format(formats[3], day / 30) : String.format(formats[4], day / 360);
    }
}
