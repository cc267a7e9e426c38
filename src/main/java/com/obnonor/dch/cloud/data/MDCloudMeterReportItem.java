package com.obnonor.dch.cloud.data;

/**
 * One reading of a meter report: its time and its value in the report's unit.
 */
public class MDCloudMeterReportItem {
    public String date;
    public double val;
}
