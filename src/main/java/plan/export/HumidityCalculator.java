/*
 * Computes the dew point in °C and the absolute humidity from relative humidity in percent and
 * temperature in °C, at a fixed pressure of 1013.3. osg gives the saturation pressure, which
 * scales to the vapour pressure, and twg inverts osg numerically to find the temperature at which
 * that vapour pressure saturates.
 */
package plan.export;

public final class HumidityCalculator {
    public final double dewPoint;
    public final double absoluteHumidity;

    public HumidityCalculator(double rh, double temp) {
        double tk = temp + 273.15;  //temperature in Kelvins
        double p = 1013.3;
        double p0 = osg(tk, p);

        double pw = rh * p0 / 100;
        double tw = twg(pw, p);
        dewPoint = tw - 273.15;
        // E.g. pw 11.7 at 293.15 K gives 216.679 * 11.7 / 293.15, about 8.65.
        absoluteHumidity = 216.679 * pw / tk;
    }

    private double osg(double t, double p) {
        double Tk = 647.096; // gazowa temperatura krytyczna wody
        double pk = 220640.; // gazowe cisnienie krytyczne wody
        double[] a = new double[]{ -7.85951783, 1.84408259, -11.7866497, 22.6807411, -15.9618719, 1.80122502 };
        double sk = 1 - t / Tk;
        double K = Tk / t;

        double ps = K * (a[0] * sk + a[1] * Math.pow(sk, 1.5) + a[2] * sk * sk * sk + a[3] * Math.pow(sk, 3.5)
                + a[4] * sk * sk * sk * sk + a[5] * Math.pow(sk, 7.5));
        ps = pk * Math.exp(ps);
        // The saturation pressure is returned multiplied by the correction factor from dp.
        double dp = dp(ps, p, t);
        return ps * dp;
    }

    private double twg(double pw, double p) {
        // The first guess comes from a base-10 logarithmic estimate. Newton steps, with a forward
        // difference over 0.01 K as the slope, then refine it until osg matches pw within 1E-7.
        double tc = 237.3 / (7.5 / (Math.log(pw / 6.1078) / Math.log(10)) - 1) + 273.15;
        double z = 0.01;
        double tc2;
        do {
            tc2 = osg(tc, p);
            double df = (osg(tc + z, p) - tc2) / z;
            tc += (pw - tc2) / df; //Newton
        } while (Math.abs(pw - tc2) > 1E-7);
        return tc;
    }


    // correction factor, never below 1, not applied above 573.15 K
    private double dp(double p, double P, double T) {
        double dp = 1;

        if (T > 573.15) {
            return 1;
        }
        double f = Math.exp((4.186E-5 - 2.87E-7 * T + 6.91E-10 * T * T - 5.63E-13 * T * T * T) * (P - p));

        return (f < 1) ? dp : f;
    }
}
