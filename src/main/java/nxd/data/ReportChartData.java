package nxd.data;

/**
 * Two chart texts, both empty until they are filled.
 */
public class ReportChartData {

    public String chart1 = "";
    public String chart2 = "";
}
