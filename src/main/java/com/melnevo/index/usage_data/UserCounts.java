package com.melnevo.index.usage_data;

/** Numbers of distinct active users (or committers) for each {@link EUserActivityPeriods}. */
public record UserCounts(int lastDay, int lastWeek, int lastMonth, int lastQuarter, int lastYear) {
}
